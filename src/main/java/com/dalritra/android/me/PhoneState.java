/*
 * Tracks the direction and state of the current call from broadcast and telephony events and
 * notifies registered listeners after each update. onAction marks the call outgoing on the
 * new-outgoing-call action; onState sets the state from its code, marks a call of unknown
 * direction incoming on any non-idle code, and resets the direction on idle. The outgoing action
 * must therefore arrive before the first non-idle state, or the call is recorded as incoming.
 * Listeners run on the caller's thread in the order they were added.
 */
package com.dalritra.android.me;

import java.util.ArrayList;

public class PhoneState {
	
	public enum PHONE_DIR{
		PD_UNKNOWN,
		PD_OUTGOING,
		PD_INCOMING
	}
	
	public enum PHONE_STATE{
		PS_IDLE,
		PS_RINGING,
		PS_OFFHOOK
	}
	
	
	public PHONE_DIR getPhoneDir(){
		return mDir;
	}
	
	public PHONE_STATE getPhoneState(){
		return mState;
	}
	
	PHONE_DIR mDir = PHONE_DIR.PD_UNKNOWN;
	PHONE_STATE mState = PHONE_STATE.PS_IDLE ;
	
	public interface PhoneListener{
		public void onPhoneStateChanged();
	}
	
	ArrayList<PhoneListener> mListeners;
	
	public PhoneState(){
		mListeners = new ArrayList<PhoneState.PhoneListener>();
	}
	
	/**
	 * Compares by identity, so the same object is never added twice, while two distinct but equal
	 * objects are both added.
	 */
	public void addListener(PhoneListener listener){
		int count = mListeners.size();
		for(int i=0;i<count;i++){
			if(mListeners.get(i) == listener)
				return;
		}
		
		mListeners.add(listener);
	}
	
	/**
	 * Removes only the first entry that is the same object; a listener that was never added is
	 * ignored.
	 */
	public void removeListener(PhoneListener listener){
		int count = mListeners.size();
		
		for(int i=0;i<mListeners.size();i++){
			if(mListeners.get(i)==listener){
				mListeners.remove(i);
				break;
			}
		}
	}
	
	public void onStateChange(){
		for(int i=0;i<mListeners.size();i++){
			mListeners.get(i).onPhoneStateChanged();
		}		
	}
	
	/**
	 * 广播　intent.action="android.intent.action.NEW_OUTGOING_CALL"
	 * @param action
	 */
   public void onAction(String action){
	   if(action.equals("android.intent.action.NEW_OUTGOING_CALL")){
		   mDir = PHONE_DIR.PD_OUTGOING;
		   onStateChange();
		   System.out.println("**** 拨出");
	   }
   }

   /**
    * 挂断　state:TelephonyManager.CALL_STATE_IDLE
    * 接听　state-TelephonyManager.CALL_STATE_OFFHOOK
    * 响铃　state-TelephonyManager.CALL_STATE_RINGING, incomingNumber来电号码
    * @param state
    */
   public void onState(int state,String incomingNumber){
	   	   // Codes follow TelephonyManager: 0 idle, 1 ringing, 2 off-hook. Any other non-zero code
	   	   // still marks an unknown direction as incoming and notifies listeners but leaves mState
	   	   // unchanged.
	   	   if(state==0){
	   		   mDir = PHONE_DIR.PD_UNKNOWN;
	   		   mState = PHONE_STATE.PS_IDLE;
	   		   
	   		   System.out.println("**** 挂断");
	   	   }
	   	   else{
	   		   if(mDir == PHONE_DIR.PD_UNKNOWN){
	   			mDir = PHONE_DIR.PD_INCOMING;
	   		   System.out.println("**** 呼入");
	   		   }
	   		   
	   		   if(state ==  2){
	   			   mState = PHONE_STATE.PS_OFFHOOK;
	   			   System.out.println("**** 接听");
	   		   }else if(state == 1){
	   			   mState = PHONE_STATE.PS_RINGING;
	   			   System.out.println("**** 响铃:来电号码"+incomingNumber);
	   		   }
	   	   }
	   	   
	   	   onStateChange();
   }
}
