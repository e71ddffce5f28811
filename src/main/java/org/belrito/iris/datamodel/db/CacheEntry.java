/*
 * Holds one cache record: a key, a path, a MIME type, a size and a timestamp. Objects are filled
 * either through the five-argument constructor or through the no-argument constructor followed by
 * the setters.
 */
package org.belrito.iris.datamodel.db;

import com.google.gson.Gson;

public class CacheEntry {

  private String key;
  private String path;
  private String mimeType;
  private Long size;
  private Long timestamp;

  public CacheEntry() {
  }

  public String getKey() {
    return this.key;
  }

  public String getMimeType() {
    return this.mimeType;
  }

  public String getPath() {
    return this.path;
  }

  public Long getSize() {
    return this.size;
  }

  public Long getTimestamp() {
    return this.timestamp;
  }

  public void setKey( String Key ) {
    this.key = Key;
  }

  public void setMimeType( String MimeType ) {
    this.mimeType = MimeType;
  }

  public void setPath( String Path ) {
    this.path = Path;
  }

  public void setSize( Long Size ) {
    this.size = Size;
  }

  public void setTimestamp( Long Timestamp ) {
    this.timestamp = Timestamp;
  }

  /**
   * Gson serializes every non-transient field, so the result is a JSON object, for example
   * {"key":"a","size":10}. Gson leaves null fields out of that object by default.
   */
  @Override
  public String toString() {
    Gson gson = new Gson();
    return gson.toJson( this );
  }

  public CacheEntry( String Key, String Path, String MimeType, Long Size, Long Timestamp ) {
    this.key = Key;
    this.path = Path;
    this.mimeType = MimeType;
    this.size = Size;
    this.timestamp = Timestamp;
  }
}
