/*
 * Stores cache entries as files in one directory: ".gob" files named by hash and ".gat" files
 * named by Cid. Each is written once and kept if it already exists, and any file can be read back
 * whole by name. The constructor only records the path; open creates the directory, so it should
 * be called before any write. Every read and write builds its path through getCompletePathnameFor.
 */
package ri.core.guru.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ri.core.panel.Emit;

/** This class encapsulates the local-file portion of the cache.
  *
  */
public class CacheFiles {

  private File _filesDir;

  public CacheFiles(String cacheFilepath) {
    // A null path falls back to a relative directory name, which is resolved against the working
    // directory.
    if (cacheFilepath == null) {
      cacheFilepath = "localGuruCache";
    }
    _filesDir = new File(cacheFilepath);
  }

  public void open(boolean verbose){
    _filesDir.mkdirs();
    if (verbose) {
      // mkdirs also returns false when the directory already exists, so the check looks at
      // existence instead of that result.
      if (!_filesDir.exists()){
        Emit.out("Error. Unable to create the local Guru cache files directory");
      }
    }
  }

  public File getFilesDir(){
    return _filesDir;
  }

  public String getCompletePathnameFor(String filename) {
    return (_filesDir.getAbsolutePath() + File.separatorChar+filename);
  }

  public void setGob(String hashname, byte[] bytes) throws IOException{
    File f = new File(getCompletePathnameFor(hashname+".gob"));
    // An existing file is left as is, so calling again with new bytes for the same hash changes
    // nothing.
    if (f.exists()) {
      return;
    }
    saveFile(f, bytes);
  }

  /** Returns stashed bytes if they can be received from the local file stash.
    * Returns null if not present.
    */
  public byte[] getFile(String name) throws IOException{
    byte[] bytes = null;
    File file = new File(getCompletePathnameFor(name));
    if (!file.exists()){
      return null;
    }

    int cnt;
    InputStream din = null;
    try {
      int flen = (int)file.length();
      din = new FileInputStream(file);
      bytes = new byte[flen];

      // A single read fills the array sized to the file length; a short count is only reported,
      // and the unread tail stays zero.
      cnt = din.read(bytes); // get it all
      if (cnt != flen){
        System.out.println("FileCache.getFile. Warning: read "+cnt +" bytes but expected "+flen);
      }
    } catch (Throwable e) {
      throw e;
    } finally {
      try {
        din.close();
      } catch (Exception e) {}
    }
    return bytes;
  }

  public void setGat(String cid, byte[] bytes) throws IOException{
    File f = new File(getCompletePathnameFor(cid+".gat"));
    if (f.exists()) {
      return;
    }
    saveFile(f, bytes);
  }

  private void saveFile(File f, byte[] bytes) throws IOException{
    FileOutputStream dout = null;
    try {
      dout = new FileOutputStream(f);

      dout.write(bytes);
    } finally {
      try {
        dout.close();
      } catch (Exception e) {}
    }
  }

}
