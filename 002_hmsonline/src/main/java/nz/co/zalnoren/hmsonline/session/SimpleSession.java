/*
 * In-memory session that keeps named attributes and a last-access time; get, set, remove and touch
 * refresh that time. SessionCheckTask compares this time with the timeout to decide when to expire
 * the session. expire removes the session from the manager and clears the profile's session id
 * setting. It then destroys each Destroyable attribute and empties the attributes.
 */
package nz.co.zalnoren.hmsonline.session;

import java.util.HashMap;

import nz.co.orion.hms2.UserProfile;

public class SimpleSession implements Session {
	private HashMap attributes = new HashMap();
	/**
	 * Stays -1 until SessionManager.createSession sets the configured timeout.
	 */
	private int timeout = -1;
	private long lastAccessTime;
    private String id = null;
    private boolean expired = false;
    
    public SimpleSession() {
		this.lastAccessTime = System.currentTimeMillis();
	}

	public Object get(String name) {
		if( attributes==null )
			return null;
		lastAccessTime=System.currentTimeMillis();
		return attributes.get(name);
	}
	
	public void set(String name, Object value){
		lastAccessTime=System.currentTimeMillis();
		attributes.put(name,value);
	}
	
	public void remove(String name){
		if( attributes!=null )
		    attributes.remove(name);
		lastAccessTime=System.currentTimeMillis();
	}
	
	public void setTimeout(int timeout){
		this.timeout=timeout;
	}
	
	public int getTimeout(){
		return timeout;
	}
	
	public void touch(){
		lastAccessTime=System.currentTimeMillis();
	}
	
	public long getLastAccessTime(){
		return lastAccessTime;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id=id;
	}
	private String[] getAttributeNames(){
		String[] names=new String[]{};
		synchronized(attributes){
			return (String[])attributes.keySet().toArray(names);
		}
	}

	public void expire() throws UnableToDestroyException {
		SessionManager mgr=SessionManager.getInstance();
		// The expired flag stops reentry, for example from a Destroyable that calls expire again.
		// It is reset at the end, so a later expire runs the cleanup once more.
		if (expired)
			return;
		expired=true;
        if(mgr!=null )
		    mgr.remove(this);
		//Clean up
		UserProfile profile=(UserProfile)attributes.get(SessionConstants.SESSION_USER_PROFILE);
		if(profile!=null )
		    profile.setProfileSetting(SESSION_ID_SETTING,"");

		// Loops over a copied array of names, so removing entries inside the loop does not disturb
		// the iteration.
		String[] names = getAttributeNames();
        for( int i=0; i<names.length; i++){
        	String name=names[i];
            Object o=attributes.get(name);
            // If destroy throws, the loop stops, leaving later attributes in place and the expired
            // flag set.
            if( o instanceof Destroyable ){
                ((Destroyable)o).destroy(profile);
            }
            attributes.remove(name);
        }
        attributes.remove(SessionConstants.SESSION_USER_PROFILE);
        attributes.clear();
        expired=false;
	}
}
