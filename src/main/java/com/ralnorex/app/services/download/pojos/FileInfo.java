/*
 * Serializable description of a file to download: its remote url, its destination path on the
 * device, its total size, and a map of extra serializable tags. Identity is the url alone. equals
 * and hashCode ignore the path, size and tags, and the getClass check keeps a FileInfo from
 * equalling a subclass instance with the same url.
 */
package com.ralnorex.app.services.download.pojos;

import java.io.Serializable;
import java.util.HashMap;

public class FileInfo implements Serializable {

    private static final long serialVersionUID = 5895723869041556163L;

    protected String url;
    protected String filePath; //path on the device
    protected long total;   //total file size
    /**
     * Values must be Serializable so the whole object, map included, can be serialized.
     */
    protected HashMap<String, Serializable> tags = new HashMap<>();

    public String getUrl() {
        return this.url;
    }

    public String getFilePath() {
        return this.filePath;
    }


    public long getTotal() {
        return this.total;
    }

    /**
     * Returns the live map, so changes made through it alter this object's tags.
     */
    public HashMap<String, Serializable> getTags() {
        return this.tags;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public Serializable getTag(String key) {
        return tags.containsKey(key) ? tags.get(key) : null;
    }

    public FileInfo setTag(String key, Serializable object) {
        this.tags.put(key, object);
        return this;
    }

    public FileInfo(String url, String filePath, long total) {
        this.url = url;
        this.filePath = filePath;
        this.total = total;
    }

    /**
     * Hashes only the url, matching equals, so objects that are equal always share a hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileInfo other = (FileInfo) obj;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

}
