/*
 * Request record whose expiry check is inclusive at expiresAtMillis.
 */
package cz.syrono;

import java.util.UUID;

record TpaRequest(UUID senderId, UUID targetId, long expiresAtMillis) {

    boolean isExpired(long now) {
        return now >= expiresAtMillis;
    }

}
