/*
 * Describes the limits a storage backend sets on uploads. These cover multipart support, whether
 * dynamic parts are allowed, minimum and maximum part size, maximum part count, and the maximum
 * size of a single put and of a whole file. FILE_STORAGE_SPEC is a ready-made spec with multipart
 * and dynamic parts enabled and every maximum at its type's largest value.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.plugin.InterfaceAudience;
import solrafen.frameworks.plugin.InterfaceStability;

@InterfaceAudience.Public
@InterfaceStability.Evolving
public interface StorageSpec {

    /**
     * Spec of a plain file storage system, without size or part limits.
     */
    static final StorageSpec FILE_STORAGE_SPEC = new StorageSpec() {
        public boolean hasMultipartSupport() {
            return true;
        }

        public boolean isDynamicPartAllowed() {
            return true;
        }

        // One byte is the smallest size a part can have, so this spec sets no real lower bound.
        public long getMinimumPartSize() {
            return 1;
        }

        public long getMaximumPutSize() {
            return Long.MAX_VALUE;
        }

        public long getMaximumPartSize() {
            return Long.MAX_VALUE;
        }

        public int getMaximumPartCount() {
            return Integer.MAX_VALUE;
        }

        public long getMaximumFileSize() {
            return Long.MAX_VALUE;
        }
    };

    long getMaximumPutSize();

    boolean hasMultipartSupport();

    boolean isDynamicPartAllowed();

    long getMinimumPartSize();

    long getMaximumPartSize();

    int getMaximumPartCount();

    long getMaximumFileSize();
}
