/*
 * Names the per-client settings for the RADIUS shared secret and for forcing a
 * Message-Authenticator.
 */
package org.valtelor.util;

public interface Constants {

    String SHARED_SECRET = "sharedSecret";
    String FORCE_MESSAGE_AUTHENTICATOR = "forceMessageAuthenticator";

}
