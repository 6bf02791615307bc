package com.bellemex.internal.interfaces;

import com.bellemex.internal.managers.ModalWindowManager;

/**
 * Told when the first modal window opens and when the last one closes.
 */
public interface ModalWindowEventListener {

    void onModalPresenting(ModalWindowManager modalWindowManager);

    void onModalDismissed(ModalWindowManager modalWindowManager);
}
