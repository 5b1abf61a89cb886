import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class JsrFileStore implements FileBackend {
   private String path = "";
   /**
    * Per-call connection; null between calls once closeConnection has run, and after a failed
    * open.
    */
   private FileConnection connection;
   private FileConnection writeConnection;
   /**
    * Handed to list() by listFiles, so hidden entries are left out until setIncludeHidden(true) is
    * called.
    */
   private boolean includeHidden = false;
   /**
    * URL of the entry deleteRecursive opened last; being static, it is shared by every instance
    * and overwritten at each step of the walk.
    */
   public static String currentUrl;

   public void setPath(String path) {
      this.path = path;
   }

   public String getPath() {
      return this.path;
   }

   /**
    * If connection is already null, close() throws, the catch absorbs it and the field simply
    * stays null.
    */
   private void closeConnection() {
      try {
         this.connection.close();
         this.connection = null;
      } catch (Throwable t) {
      }
   }

   /**
    * Closing first keeps at most one per-call connection held; on any open failure the field is
    * left null, which the callers test for.
    */
   private void openConnection() {
      try {
         this.closeConnection();
         this.connection = (FileConnection)Connector.open("file://" + this.path);
      } catch (Throwable t) {
         this.connection = null;
      }

   }

   /**
    * Gives -1 when the connection can't be opened.
    */
   public long getAvailableSize() {
      long availableSize = -1L;
      this.openConnection();
      if (this.connection != null) {
         availableSize = this.connection.availableSize();
         this.closeConnection();
      }

      return availableSize;
   }

   public boolean canWrite() {
      boolean isWritable = false;
      this.openConnection();
      if (this.connection != null) {
         isWritable = this.connection.canWrite();
         this.closeConnection();
      }

      return isWritable;
   }

   /**
    * True only when create() returns without throwing; with a null connection from a failed open
    * the call throws and false results.
    */
   public boolean createFile() {
      boolean created = false;
      this.openConnection();

      try {
         this.connection.create();
         this.closeConnection();
         created = true;
      } catch (Throwable t) {
      }

      return created;
   }

   /**
    * Folder paths, which FileBrowser.isFilePath rejects, are removed through the recursive walk, whose
    * result is returned. Other paths get a single delete.
    */
   public boolean delete() {
      try {
         if (this.isDirectory()) {
            return deleteRecursive(this.path);
         } else {
            this.openConnection();
            this.connection.delete();
            this.closeConnection();
         }

         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Depth-first delete: list the folder including hidden entries, delete each file, recurse into
    * each subfolder, then delete the now-empty folder itself. The first subfolder that fails stops
    * the walk with false, and whatever was already removed stays removed.
    */
   private static boolean deleteRecursive(String path) {
      FileConnection connection = null;
      try {
         currentUrl = "file://" + path;
         connection = (FileConnection)Connector.open(currentUrl);
         // Saved because path is reassigned to each child inside the loop, while the folder itself
         // is deleted at the end under this original value.
         String dirPath = path;
         String[] entries = FileBrowser.prefixAll(connection.list("*", true), path);
         // The listing connection is closed before any child is opened.
         connection.close();

         for(int i = 0; i < entries.length; ++i) {
            currentUrl = "file://" + entries[i];
            connection = (FileConnection)Connector.open(currentUrl);
            if (connection.isDirectory()) {
               connection.close();
               path = entries[i];
               if (!deleteRecursive(path)) {
                  return false;
               }
            } else {
               connection.delete();
               connection.close();
            }
         }

         currentUrl = "file://" + dirPath;
         connection = (FileConnection)Connector.open(currentUrl);

         // If the folder delete throws, the connection is still closed before false is returned.
         try {
            connection.delete();
            connection.close();
         } catch (IOException e) {
            connection.close();
            return false;
         }

         return true;
      } catch (Exception e) {
         // connection is null here if the first open failed; the inner catch absorbs the throw
         // from close().
         try {
            connection.close();
         } catch (Throwable t) {
         }
         return false;
      }
   }

   /**
    * -1 when the open or the size query fails.
    */
   public long getDirectorySize(boolean includeSubDirs) {
      long dirSize = -1L;
      this.openConnection();

      try {
         dirSize = this.connection.directorySize(includeSubDirs);
         this.closeConnection();
      } catch (Throwable t) {
      }

      return dirSize;
   }

   public boolean exists() {
      boolean exists = false;
      this.openConnection();
      if (this.connection != null) {
         exists = this.connection.exists();
         this.closeConnection();
      }

      return exists;
   }

   /**
    * -1 when the open or fileSize() fails.
    */
   public long getFileSize() {
      long fileSize = -1L;
      this.openConnection();

      try {
         fileSize = this.connection.fileSize();
         this.closeConnection();
      } catch (Throwable t) {
      }

      return fileSize;
   }

   private boolean isDirectory() {
      return !FileBrowser.isFilePath(this.path);
   }

   public boolean isHidden() {
      boolean isHidden = false;
      this.openConnection();
      if (this.connection != null) {
         isHidden = this.connection.isHidden();
         this.closeConnection();
      }

      return isHidden;
   }

   public long getLastModified() {
      long lastModified = -1L;
      this.openConnection();
      if (this.connection != null) {
         lastModified = this.connection.lastModified();
         this.closeConnection();
      }

      return lastModified;
   }

   /**
    * The includeHidden flag is passed as list()'s includeHidden argument. Any failure, including a failed
    * open, yields an empty array rather than null.
    */
   public String[] listFiles() {
      String[] files = null;
      this.openConnection();

      try {
         files = FileBrowser.prefixAll(this.connection.list("*", this.includeHidden), "");
         this.closeConnection();
      } catch (Exception e) {
         files = new String[0];
      }

      return files;
   }

   /**
    * Roots come from a fixed list on one device type and from FileSystemRegistry on all others.
    */
   public String[] listRoots() {
      String[] roots;
      // this device type gets a fixed set of roots
      if (AppContext.deviceType == 2) {
         roots = new String[]{"0:/", "1:/", "2:/", "4:/"};
      } else {
         Vector v = new Vector();
         Enumeration en = FileSystemRegistry.listRoots();

         while(en.hasMoreElements()) {
            v.addElement(en.nextElement());
         }

         roots = new String[v.size()];
         // Mode 0 keeps only roots shorter than 6 characters; any other mode copies every root in
         // registry order. Example: "E:/" (3 characters) is kept and "CFCard/" (7) is dropped.
         if (Resources.rootListMode == 0) {
            int cnt = 0;

            int i;
            String root;
            // keep only short root names
            for(i = 0; i < v.size(); ++i) {
               root = (String)v.elementAt(i);
               if (root != null && root.length() < 6) {
                  roots[cnt++] = root;
               }
            }

            // The array is shrunk only when something was dropped, so it has no trailing null
            // slots.
            if (cnt < v.size()) {
               String[] nroots = new String[cnt];
               System.arraycopy(roots, 0, nroots, 0, cnt);
               roots = nroots;
            }
         } else {
            v.copyInto(roots);
         }
      }

      return roots;
   }

   /**
    * created is set as soon as mkdir() returns, before the close.
    */
   public boolean mkdir() {
      boolean created = false;
      this.openConnection();

      try {
         this.connection.mkdir();
         created = true;
         this.closeConnection();
      } catch (Throwable t) {
      }

      return created;
   }

   // reads a 24-bit little-endian value starting 4 bytes before the end of the file
   public long readTrailer() {
      long len = 0L;

      try {
         this.openConnection();
         long fileSize = this.connection.fileSize();
         InputStream in = this.connection.openInputStream();
         long skipped;
         // skip() may skip fewer bytes than asked, so the loop repeats until left reaches 0 or
         // skip makes no progress. Example: a 100-byte file skips 96 bytes, then bytes 96, 97 and
         // 98 are read.
         for(long left = fileSize - 4L; left > 0L && (skipped = in.skip(left)) > 0L; left -= skipped) {
         }
         // Example: bytes 0x10, 0x02, 0x00 give 0x10 + 0x200 + 0 = 528.
         len = in.read() + (in.read() << 8) + (in.read() << 16);
         in.close();
         this.closeConnection();
      } catch (Throwable t) {
         // -1 marks any failure, a failed open included.
         len = -1L;
      }

      return len;
   }

   /**
    * newName is handed to the FileConnection unchanged.
    */
   public boolean rename(String newName) {
      boolean renamed = false;
      this.openConnection();

      try {
         this.connection.rename(newName);
         renamed = true;
         this.closeConnection();
      } catch (Throwable t) {
      }

      return renamed;
   }

   /**
    * A stream that ends before the file size is reached gives null. The int cast limits files to
    * 2 GB.
    */
   public byte[] readAllBytes() {
      InputStream in = null;
      try {
         this.openConnection();
         long fileSize = this.connection.fileSize();
         in = this.connection.openInputStream();
         byte[] data = new byte[(int)fileSize];
         new DataInputStream(in).readFully(data);

         in.close();
         this.closeConnection();
         return data;
      } catch (Throwable t) {
         // in is still null if the failure came before the stream opened; the inner catch absorbs
         // that.
         try {
            in.close();
         } catch (Throwable t2) {
         }
         return null;
      }
   }

   public boolean writeBytes(byte[] bytes) {
      return this.writeBytes(bytes, 0, bytes.length);
   }

   /**
    * Replaces rather than appends: an existing file is deleted and re-created before writing. True
    * only if the whole sequence, flush and close included, completes.
    */
   public boolean writeBytes(byte[] bytes, int offset, int length) {
      boolean success = false;
      OutputStream out = null;

      try {
         this.openConnection();
         if (this.connection.exists()) {
            this.connection.delete();
         }

         this.connection.create();
         out = this.connection.openOutputStream();
         out.write(bytes, offset, length);
         out.flush();
         out.close();
         this.closeConnection();
         success = true;
      } catch (Throwable t) {
         try {
            out.close();
         } catch (Throwable t2) {
         }
      }

      return success;
   }

   /**
    * Failures are ignored, and the caller gets no result either way.
    */
   public void setHidden(boolean hidden) {
      this.openConnection();

      try {
         this.connection.setHidden(hidden);
         this.closeConnection();
      } catch (Throwable t) {
      }

   }

   public void setWritable(boolean writable) {
      this.openConnection();

      try {
         this.connection.setWritable(writable);
         this.closeConnection();
      } catch (Throwable t) {
      }

   }

   public long getTotalSize() {
      long totalSize = -1L;
      this.openConnection();
      if (this.connection != null) {
         totalSize = this.connection.totalSize();
         this.closeConnection();
      }

      return totalSize;
   }

   /**
    * Streams are opened before the buffer is allocated, the source's before an existing
    * destination is replaced. If 1024 bytes can't be had, a gc is forced and 512 is tried.
    */
   public boolean copy(String srcFile, String destFile) {
      FileConnection src = null;
      FileConnection dest = null;

      InputStream in = null;
      OutputStream out;
      try {
         src = (FileConnection)Connector.open("file://" + srcFile);
         dest = (FileConnection)Connector.open("file://" + destFile);
         in = src.openInputStream();
         if (dest.exists()) {
            dest.delete();
         }
         dest.create();

         out = dest.openOutputStream();
      } catch (Throwable t) {
         try {
            src.close();
            dest.close();
            in.close();
         } catch (Throwable t2) {
         }
         return false;
      }

      byte[] chunk;
      try {
         chunk = new byte[1024];
      } catch (OutOfMemoryError e) {
         System.gc();
         chunk = new byte[512];
      }

      int length = chunk.length;

      try {
         int len;
         // Repeats until read() returns -1; a read of 0 bytes writes nothing and reads again.
         do {
            len = in.read(chunk, 0, length);
            if (len > 0) {
               out.write(chunk, 0, len);
            }
         } while(len != -1);
      } catch (Throwable t) {
         try {
            in.close();
            out.close();
            src.close();
            dest.close();
         } catch (Throwable t2) {
         }
         return false;
      }

      // True only if all four closes succeed.
      try {
         in.close();
         out.close();
         src.close();
         dest.close();
         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * The source is deleted only after a successful copy; if that delete fails, false is returned
    * and the copy stays in place.
    */
   public boolean move(String srcFile, String destFile) {
      if (this.copy(srcFile, destFile)) {
         try {
            FileConnection file = (FileConnection)Connector.open("file://" + srcFile);
            file.delete();
            file.close();
            return true;
         } catch (Throwable t) {
         }
      }

      return false;
   }

   /**
    * The per-call connection stays open while the stream is in use, until the next method calls
    * openConnection.
    */
   public InputStream openInputStream() {
      try {
         this.openConnection();
         return this.connection.openInputStream();
      } catch (Throwable t) {
         return null;
      }
   }

   /**
    * readTrailer opens and closes its own connection, so a fresh one is opened here; the trailer
    * value, cast to int, is passed to LimitedInputStream.
    */
   public InputStream openLimitedInputStream() {
      try {
         long len = this.readTrailer();
         this.openConnection();
         return new LimitedInputStream(this.connection.openInputStream(), (int)len);
      } catch (Throwable t) {
         return null;
      }
   }

   public void setIncludeHidden(boolean includeHidden) {
      this.includeHidden = includeHidden;
   }

   public boolean isIncludeHidden() {
      return this.includeHidden;
   }

   /**
    * This connection is separate from the per-call one and stays
    * open until closeOpened; the *Opened methods assume it is open.
    */
   public boolean open(String path) throws IOException {
      this.writeConnection = (FileConnection)Connector.open(path, Connector.READ_WRITE);
      return this.writeConnection != null;
   }

   public boolean existsOpened() throws IOException {
      return this.writeConnection.exists();
   }

   public void deleteOpened() throws IOException {
      this.writeConnection.delete();
   }

   public void createOpened() throws IOException {
      this.writeConnection.create();
   }

   public long getOpenedFileSize() throws IOException {
      return this.writeConnection.fileSize();
   }

   public long getOpenedAvailableSize() {
      return this.writeConnection.availableSize();
   }

   public OutputStream openOutputStream(long offset) throws IOException {
      return this.writeConnection.openOutputStream(offset);
   }

   public void closeOpened() throws IOException {
      this.writeConnection.close();
   }
}
