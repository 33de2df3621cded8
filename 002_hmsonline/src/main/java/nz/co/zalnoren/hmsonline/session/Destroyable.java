/*
 * Implemented by session attributes that SimpleSession.expire destroys, passing the session's user
 * profile, which may be null.
 */
package nz.co.zalnoren.hmsonline.session;

import nz.co.orion.hms2.UserProfile;

public interface Destroyable {
    public void destroy(UserProfile userProfile) throws UnableToDestroyException ;
}
