/*
 * Holds a mutable name paired with any object value; HttpParameters stores each added header as
 * one of these.
 */
package nz.co.zalnoren.hmsonline.misc;

import nz.co.zalnoren.hmsonline.session.UnableToDestroyException;

public class NameValuePair {
    private String name;
    private Object value;
    static public boolean counting=false;
    
    public NameValuePair(){
    	super();
    }
    
    public NameValuePair(String name, Object value){
    	super();
    	// When the static counting flag is on, this constructor increments the shared count on
    	// UnableToDestroyException; the no-argument constructor never does.
    	if(counting)
    		UnableToDestroyException.count++;
    	this.name=name;
    	this.value=value;
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Object getValue() {
        return value;
    }
    public void setValue(Object value) {
        this.value = value;
    }
}
