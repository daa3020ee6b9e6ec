package com.obvelor.lisa.coordinator;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GUID;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps track of the user sessions that are established.
 */
public final class UserCache {
    /**
     * Keyed by security token, so each session token maps to exactly one User.
     */
    private Cache<String,User> cache;
    private long maxIdleTimeMillis;
    private PulseCallback cleanupPulseCallback;

    /**
     * Constructs a <code>UserCache</code>
     *
     * @param maxIdleTimeMillis maximum idle time in milliseconds that a user session can be idle
     * until it is removed from the cache
     */
    public UserCache(long maxIdleTimeMillis) {
        this.maxIdleTimeMillis = maxIdleTimeMillis;
        // Entries expire after maxIdleTimeMillis without any read or write, and at most 100000
        // sessions are held. Once the size cap is reached, older entries are evicted with cause
        // SIZE, and the listener below sends no DESTROY event for them.
        cache = CacheBuilder.newBuilder()
                .concurrencyLevel(10)
                .maximumSize(100000)
                .expireAfterAccess(maxIdleTimeMillis, TimeUnit.MILLISECONDS)
                .removalListener(new RemovalListener<String,User>() {
                    @Override
                    public void onRemoval(RemovalNotification<String,User> notification) {
                        // Only idle expiry is reported; an explicit destroyUserSession or
                        // destroy() removes the entry with cause EXPLICIT and sends nothing.
                        if (notification.getCause() == RemovalCause.EXPIRED) {
                            try {
                                String securityToken = notification.getKey();
                                // The registry may not be available yet, for example during
                                // startup, so this step is skipped when it is null.
                                TestRegistry testRegistry = Environment.getTestRegistry();
                                if (testRegistry != null) {
                                    // A failure to report is swallowed, so the session is dropped
                                    // from the cache even when the event never arrives.
                                    testRegistry.sendAccessEventToDradis(securityToken, null, null, null, null, null, TestRegistry.When.DESTROY);
                                }
                            } catch (RemoteException e) {
                                // ignored
                            }
                        }
                    }
                })
                .build();
        // periodically clean up expired sessions
        cleanupPulseCallback = new PulseCallback() {
            @Override
            public void pulse() {
                cache.cleanUp();
            }
        };
        // Guava evicts lazily during cache access, so without this periodic cleanUp an idle cache
        // would keep expired sessions and never fire their DESTROY events. The callback stays
        // registered after destroy() because nothing here removes it.
        Pulse.addObject(cleanupPulseCallback, 60);
    }

    /**
     * Returns the max idle time in milliseconds that a user session can be idle
     * until it is removed from the cache.
     *
     * @return maximum idle time in milliseconds that a user session can be idle
     * until it is removed from the cache
     */
    public long getMaxIdleTimeMillis() {
        return maxIdleTimeMillis;
    }

    /**
     * Create a new user session for subsequent access checks via the return session ID.
     *
     * @param user the users credentials.
     *
     * @return a session ID which can be used for quick access verification
     */
    public String createUserSession(User user) {
        // A fresh GUID for each call, so the same User can hold several concurrent sessions.
        String securityToken = GUID.newGUID();
        establishUserSession(user, securityToken);
        return securityToken;
    }

    /**
     * Associates the given session ID with the user.
     *
     * @param user the users credentials
     * @param securityToken the session ID
     */
    public void establishUserSession(User user, String securityToken) {
        cache.put(securityToken, user);
    }
    /**
     * Get the user credential associated with the given session ID.
     *
     * @param securityToken a previous session ID created for the user credentials
     *
     * @return the User associated with the token, <code>null</code> if not found
     */
    public User getUser(String securityToken) {
        return cache.getIfPresent(securityToken);
    }

    /**
     * @param user the user
     * @return true if a session of the user (the same unique id) has not yet ended
     */
    public boolean hasUserSession(User user) {
        return cache.asMap().containsValue(user);
    }

    /**
     * Mark this session ID as being currently used by client as it is being referenced.
     *
     * Clients should reference the session at least as frequently as specified by
     * {@link #getMaxIdleTimeMillis()}
     *
     * @param securityToken the session to reference
     */
    public void userSessionReferenced(String securityToken) {
        // Reading the entry is enough to restart its expireAfterAccess idle timer; the value
        // itself is discarded.
        cache.getIfPresent(securityToken);
    }

    /**
     * Destroy the given session.  This should be called by clients in a finally block related
     * to their usage of the user session.
     *
     * @param securityToken the session ID to destroy
     */
    public void destroyUserSession(String securityToken) {
        removeUserSession(securityToken, true);
    }

    /**
     * sendRemoval has no effect: invalidate causes an EXPLICIT removal, which the listener
     * ignores.
     */
    private void removeUserSession(String securityToken, @SuppressWarnings("UnusedParameters") boolean sendRemoval) {
        cache.invalidate(securityToken);
    }


    /**
     * Clears every session without sending DESTROY events and leaves the cleanup pulse registered.
     */
    public void destroy() {
        cache.invalidateAll();
    }
}
