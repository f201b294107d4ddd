/* Stand-in for the maker's user manager client: the session of a logged-in user. */
package com.erad.pacs.services.usermanager.client;

import java.io.Serializable;

/**
 * A user session, handed along with info requests (taskd does not consult it).
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;
}
