/*
 * Callback that receives each event dispatched under a registered module name.
 */
package com.ixtelin.androidsdk.core.eventhandler;

import com.ixtelin.androidsdk.core.chunking.models.IxtelinEvent;

public interface EventListener {
    void onEvent(IxtelinEvent event);
}
