/*
 * A process-wide singleton over the "INAPP_PREF" preference file holding three boolean flags.
 * isUnlocked is true only once both the data-arrived flag and the bought flag are set. Writers and
 * isUnlocked synchronize on the instance.
 */
package com.mibetia.dict.preference;

public class InAppPreference extends SharedPrefStore {
	private static InAppPreference instance;
	
	public InAppPreference() {
		super("INAPP_PREF");
	}
	
	public static InAppPreference getInstance() {
		// The instance is created lazily inside the lock, so concurrent first calls still yield a
		// single instance.
		synchronized("InAppSharedPref") {
        if(instance == null)
            instance = new InAppPreference();
        return instance;
		}
    }
	
	public boolean isBought(){
    	return getBoolean("BOUGHT", false);
    }
    
    public void setBought(boolean value){
    	synchronized(this) {
    		putBoolean("BOUGHT", value);
    	}
    }
    
    public boolean isFullFromFree(){
    	return getBoolean("SET_FULL_FROM_FREE", false);
    }
    
    public void setFullFromFree(boolean value){
    	synchronized(this) {
    		putBoolean("SET_FULL_FROM_FREE", value);
    	}
    }
    
    private boolean isDataArrived(){
    	return getBoolean("DATA_ARRIVED", false);
    }
    
    /**
     * This flag can only be set to true here. No method in this class clears it.
     */
    public void markDataArrived(){
    	synchronized(this) {
    		putBoolean("DATA_ARRIVED", true);
    	}
    }
    
    /**
     * Both flags are read under the same lock the setters use, so a concurrent write cannot
     * interleave between the two reads.
     */
    public boolean isUnlocked() {
    	synchronized(this) {
    		return isDataArrived() && isBought(); 
    	}
    }
}
