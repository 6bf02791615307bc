package com.bellemex.internal.managers;

import com.bellemex.internal.interfaces.ModalWindowEventListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for the communication between the AdView and the callers about 
 * opening and closing the Activity that publisher needs to open.
 *
 */
public class ModalWindowManager{
		
	/**
	 * This counts the open modals. The listener hears presenting only on 0 to 1 and dismissed only
	 * on 1 to 0.
	 */
	private final AtomicInteger value = new AtomicInteger();
	private ModalWindowEventListener modalWindowEventListener;
	
	private static ModalWindowManager instance = null;  

	static {
		instance = new ModalWindowManager();
	}   

	/**
	 * Constructor (private)
	 */
	private ModalWindowManager(){   
			
	}	
	
	public static ModalWindowManager getInstance(){
		return instance;   
	}	
		
	/*
	 * Checks if there is any modal on the screen
	 */
	public synchronized boolean hasOnScreenModal(){
		if(value.get() > 0){
			return true;
		}else{
			return false;
		}
	}  
		
	public void onModalDismissed(){
		value.decrementAndGet();
		if( value.get() == 0 && modalWindowEventListener != null){
			modalWindowEventListener.onModalDismissed(this);
		}
	}
	
	public void onModalPresenting(){
		// The check comes before the increment so only the first modal triggers onModalPresenting.
		if( value.get() == 0 && modalWindowEventListener != null){
			modalWindowEventListener.onModalPresenting(this);
		}
		value.incrementAndGet();			
	}
	
	/**
	 * This method assigns the value of internal ModalWindowEventListener instance 
	 * @param modalWindowEventListener
	 */
	public void setModalWindowEventListener(ModalWindowEventListener modalWindowEventListener){
		this.modalWindowEventListener = modalWindowEventListener;
	}
	
}
