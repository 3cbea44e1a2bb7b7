/*
 * Holds the metadata of a partially uploaded file and converts it to and from JSON. The metadata
 * covers the target path, the partial path, the final size, the part size, the part folder, the
 * upload id, two transfer ids and an initiation timestamp. Instances come from the public
 * constructor, from a Builder that fills one hidden instance through private setters and hands it
 * out on build(), or from fromJson. JSON work goes through two shared static JsonProcessor
 * instances, one compact and one indented. The initiation date and the storage object count as
 * runtime state, so equals and hashCode ignore both.
 */
package solrafen.frameworks.transfer;

import solrafen.frameworks.util.json.JsonProcessor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * <p>
 * JsonObject representing a partial file created during upload process.
 * </p>
 * <p>
 * Use {@link #builder} to create a new object builder.
 * </p>
 */
public class PartialFile implements Cloneable {

    private URI mTargetPath;
    private URI mPartialPath;
    private long mFinalSize;
    private long mPartSize;
    private URI mPartFolder;
    private String mUploadId;
    private String mTransferUniqueId = null;
    private String mTransferId = null;
    /**
     * Stays -1 until it is set; fromJson always replaces it with the last-modified value the
     * caller passes in.
     */
    private long mInitiatedDate = -1;
    private Object mPartial;

    public PartialFile(URI pTarget, long pFinalSize, long pPartSize, URI pPartialPath, URI pPartFolder, String pUploadId) {
        mTargetPath = pTarget;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mPartialPath = pPartialPath;
        mPartFolder = pPartFolder;
        mUploadId = pUploadId;
    }

    /**
     * Used by the Builder, which then fills the fields one at a time through the private setters.
     */
    protected PartialFile() {
    }

    public URI getTargetPath() {
        return mTargetPath;
    }

    public URI getPartialPath() {
        return mPartialPath;
    }

    public long getFinalSize() {
        return mFinalSize;
    }

    public long getPartSize() {
        return mPartSize;
    }

    public URI getPartFolder() {
        return mPartFolder;
    }

    public String getUploadId() {
        return mUploadId;
    }

    public String getTransferId() {
        return mTransferId;
    }

    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    public long getInitiatedDate() {
        return mInitiatedDate;
    }

    public void setInitiatedDate(long pLastModified) {
        mInitiatedDate = pLastModified;
    }

    private void setTargetPath(URI pTargetPath) {
        mTargetPath = pTargetPath;
    }

    private void setFinalSize(long pFinalSize) {
        mFinalSize = pFinalSize;
    }

    private void setPartSize(long pPartSize) {
        mPartSize = pPartSize;
    }

    private void setPartialPath(URI pPartialPath) {
        mPartialPath = pPartialPath;
    }

    private void setPartFolder(URI pPartFolder) {
        mPartFolder = pPartFolder;
    }

    private void setUploadId(String pUploadId) {
        mUploadId = pUploadId;
    }

    protected void setTransferId(String pTransferId) {
        mTransferId = pTransferId;
    }

    public void setTransferUniqueId(String pTransferUniqueId) {
        mTransferUniqueId = pTransferUniqueId;
    }

    @JsonIgnore
    public Object getStorageObject() {
        return mPartial;
    }

    public void setStorageObject(Object pPartial) {
        mPartial = pPartial;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low 32 bits, so a final size of
        // 0x1_0000_0001 contributes 0x1_0000_0000, which casts to 0. The fields used here match
        // those compared in equals, which keeps the equals/hashCode contract.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mFinalSize ^ (mFinalSize >>> 32));
        result = prime * result + ((mPartFolder == null) ? 0 : mPartFolder.hashCode());
        result = prime * result + (int) (mPartSize ^ (mPartSize >>> 32));
        result = prime * result + ((mPartialPath == null) ? 0 : mPartialPath.hashCode());
        result = prime * result + ((mTargetPath == null) ? 0 : mTargetPath.hashCode());
        result = prime * result + ((mTransferId == null) ? 0 : mTransferId.hashCode());
        result = prime * result + ((mTransferUniqueId == null) ? 0 : mTransferUniqueId.hashCode());
        result = prime * result + ((mUploadId == null) ? 0 : mUploadId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means a subclass instance never equals a plain PartialFile, even
        // when every field matches.
        if (getClass() != obj.getClass()) return false;
        PartialFile other = (PartialFile) obj;
        if (mFinalSize != other.mFinalSize) return false;
        if (mPartFolder == null) {
            if (other.mPartFolder != null) return false;
        } else if (!mPartFolder.equals(other.mPartFolder)) return false;
        if (mPartSize != other.mPartSize) return false;
        if (mPartialPath == null) {
            if (other.mPartialPath != null) return false;
        } else if (!mPartialPath.equals(other.mPartialPath)) return false;
        if (mTargetPath == null) {
            if (other.mTargetPath != null) return false;
        } else if (!mTargetPath.equals(other.mTargetPath)) return false;
        if (mTransferId == null) {
            if (other.mTransferId != null) return false;
        } else if (!mTransferId.equals(other.mTransferId)) return false;
        if (mTransferUniqueId == null) {
            if (other.mTransferUniqueId != null) return false;
        } else if (!mTransferUniqueId.equals(other.mTransferUniqueId)) return false;
        if (mUploadId == null) {
            if (other.mUploadId != null) return false;
        } else if (!mUploadId.equals(other.mUploadId)) return false;
        return true;
    }

    @Override
    public String toString() {
        // A null transfer id or unique id prints as empty brackets, while other null fields print
        // as "null".
        return getClass().getSimpleName()
            + " with target-path [" + mTargetPath
            + "], transfer-id [" + ((mTransferId == null) ? "" : mTransferId)
            + "], partial-path [" + mPartialPath
            + "], final size [" + mFinalSize
            + "], part-size [" + mPartSize
            + "], part-folder [" + mPartFolder
            + "], upload-id [" + mUploadId
            + "], transfer-unique-id [" + ((mTransferUniqueId == null) ? "" : mTransferUniqueId)
            + "], initiated-date [" + mInitiatedDate
            + "], partial obj [" + ((mPartial == null) ? "" : mPartial) + "]";
    }

    public byte[] toJsonBytes() {
        // Uses the non-indented processor, so the bytes are compact JSON.
        return toJsonBytes(this, false);
    }

    /**
     * @return a new builder containing an equivalent of <tt>this</tt> PartialFile.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Builder copy() {
        try {
            // Object.clone makes a shallow copy, so the clone shares the storage object reference
            // with this instance. Changes made through the new builder do not touch this instance.
            return new Builder((PartialFile) clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Return a new empty builder.
     *
     * @return a new empty builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private PartialFile m_Delegate;

        private Builder() {
            this(new PartialFile());
        }

        private Builder(PartialFile pDelegate) {
            m_Delegate = pDelegate;
        }

        public PartialFile build() {
            // The delegate is cleared, so a second build() returns null and any later withX call
            // throws NullPointerException; each builder yields one instance.
            PartialFile tmp = m_Delegate;
            m_Delegate = null;
            return tmp;
        }

        public Builder withTargetPath(URI pTargetPath) {
            m_Delegate.setTargetPath(pTargetPath);
            return this;
        }

        public Builder withPartialPath(URI pPartialPath) {
            m_Delegate.setPartialPath(pPartialPath);
            return this;
        }

        public Builder withFinalSize(long pFinalSize) {
            m_Delegate.setFinalSize(pFinalSize);
            return this;
        }

        public Builder withPartSize(long pPartSize) {
            m_Delegate.setPartSize(pPartSize);
            return this;
        }

        public Builder withPartFolder(URI pPartFolder) {
            m_Delegate.setPartFolder(pPartFolder);
            return this;
        }

        public Builder withUploadId(String pUploadId) {
            m_Delegate.setUploadId(pUploadId);
            return this;
        }

        public Builder withTransferId(String pTransferId) {
            m_Delegate.setTransferId(pTransferId);
            return this;
        }

        public Builder withTransferUniqueId(String pTransferId) {
            m_Delegate.setTransferUniqueId(pTransferId);
            return this;
        }
    }


    private static final JsonProcessor JSON_PROCESSOR_NORMAL = createJsonProcessor();
    /**
     * Both fields are initialised before the static block below runs, because static initialisers
     * run in textual order; only the indented one gets INDENT_OUTPUT.
     */
    private static final JsonProcessor JSON_PROCESSOR_INDENTED = createJsonProcessor();

    static {
        JSON_PROCESSOR_INDENTED.getMapper().configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    }

    static JsonProcessor createJsonProcessor() {
        JsonProcessor proc = new JsonProcessor(false, false);
        return proc;
    }

    static JsonProcessor getJsonProcessor(boolean pIndetented) {
        return (pIndetented) ? JSON_PROCESSOR_INDENTED : JSON_PROCESSOR_NORMAL;
    }

    static String toJson(Object pRequest) {
        return toJson(pRequest, false);
    }

    public static String toJson(Object pRequest, boolean pIndentOut) {
        try {
            // Java requires every platform to support UTF-8, so the catch branch cannot be reached
            // in practice.
            return new String(toJsonBytes(pRequest, pIndentOut), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error("UTF-8 is a required encoding");
        }
    }

    static byte[] toJsonBytes(Object pRequest, boolean pIndentOut) {
        // Null input gives null bytes rather than an exception; serialization failures come back
        // as unchecked IllegalStateException.
        if ( pRequest == null ) return null;

        JsonProcessor proc = getJsonProcessor(pIndentOut);
        try {
            return proc.serialize(pRequest);
        } catch (Exception e) {
            throw new IllegalStateException("Could not serialize to json [" + pRequest + "], error: " + e, e);
        }
    }

    public static PartialFile fromJson(byte[] pJson, long pLastModified) throws IOException {
        PartialFile result = fromJson(pJson, PartialFile.class);
        // The initiation date comes from the caller, such as the stored file's modification time,
        // and replaces whatever value the JSON carried.
        result.setInitiatedDate(pLastModified);
        return result;
    }

    protected static <T> T fromJson(byte[] pRequest, Class<T> pClass) throws IOException {
        // Null and zero-length input are both rejected up front with an IOException naming the
        // target class.
        if (pRequest == null || pRequest.length == 0) {
            throw new IOException("No byte provided to create [" + pClass.getSimpleName() + "]");
        }

        JsonProcessor proc = getJsonProcessor(false);
        try {
            return proc.deserialize(pRequest, pClass);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            //wrapping in an io exception...
            throw new IOException("Could not deserialize from json [" + pRequest + "], error: " + e, e);
        }
    }
}
