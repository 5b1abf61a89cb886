import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class MotorolaFileStore implements FileBackend {
   private String path = "";
   private FileConnection connection;
   private FileConnection writeConnection;
   private boolean includeHidden = false;
   /**
    * Last URL opened by deleteRecursive; static, so it is shared across instances and overwritten
    * at each step.
    */
   public static String currentUrl;

   public void setPath(String path) {
      this.path = path;
   }

   public String getPath() {
      return this.path;
   }

   /**
    * A null connection makes close() throw; the catch absorbs it.
    */
   private void closeConnection() {
      try {
         this.connection.close();
         this.connection = null;
      } catch (Throwable t) {
      }

   }

   /**
    * Closes the previous per-call connection first; a failed open leaves the field null.
    */
   private void openConnection() {
      try {
         this.closeConnection();
         this.connection = (FileConnection)Connector.open("file://" + this.path);
      } catch (Throwable t) {
         this.connection = null;
      }

   }

   public long getAvailableSize() {
      long availableSize = -1L;
      this.openConnection();
      if (this.connection != null) {
         availableSize = this.connection.availableSize();
         this.closeConnection();
      }

      return availableSize;
   }

   /**
    * A null connection throws inside the try, so false results.
    */
   public boolean canWrite() {
      boolean isWritable = false;
      this.openConnection();

      try {
         isWritable = this.connection.canWrite();
         this.closeConnection();
      } catch (Throwable t) {
      }

      return isWritable;
   }

   public boolean createFile() {
      this.openConnection();
      if (this.connection != null) {
         this.connection.create();
         this.closeConnection();
      }

      return true;
   }

   public boolean delete() {
      try {
         if (this.isDirectory()) {
            if (!deleteRecursive(this.path)) {
               return false;
            }
         } else {
            this.openConnection();
            // Unlike the JSR version, the boolean from this API's delete() is returned directly.
            boolean deleted = this.connection.delete();
            this.closeConnection();
            return deleted;
         }

         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Same depth-first walk as in JsrFileStore, except that list() takes no filter or hidden flag.
    * The result comes from deleting the folder itself, and an IOException there gives false after
    * the close.
    */
   private static boolean deleteRecursive(String path) {
      FileConnection connection = null;
      try {
         currentUrl = "file://" + path;
         connection = (FileConnection)Connector.open(currentUrl);
         // Saved because path is reassigned to each child inside the loop.
         String dirPath = path;
         String[] entries = connection.list();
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
         boolean deleted = false;

         try {
            deleted = connection.delete();
            connection.close();
         } catch (IOException e) {
            connection.close();
         }

         return deleted;
      } catch (Exception e) {
         try {
            connection.close();
         } catch (Throwable t) {
         }
         return false;
      }
   }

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
    * -1 when fileSize() throws an IOException.
    */
   public long getFileSize() {
      long fileSize = -1L;
      this.openConnection();

      try {
         fileSize = this.connection.fileSize();
         this.closeConnection();
      } catch (IOException e) {
      }

      return fileSize;
   }

   private boolean isDirectory() {
      return !FileBrowser.isFilePath(this.path);
   }

   public boolean isHidden() {
      boolean isHidden = false;
      this.openConnection();

      try {
         isHidden = this.connection.isHidden();
         this.closeConnection();
      } catch (Throwable t) {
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
    * includeHidden is not consulted, since this list() takes no arguments. Gives null if the
    * connection can't be opened, an empty array for a null or empty listing, and otherwise names
    * cut down by getFileName.
    */
   public String[] listFiles() {
      String[] files = null;
      this.openConnection();
      if (this.connection != null) {
         files = this.connection.list();
         this.closeConnection();
         if (files != null && files.length > 0) {
            for(int i = 0; i < files.length; ++i) {
               files[i] = getFileName(files[i]);
            }
         } else {
            files = new String[0];
         }
      }

      return files;
   }

   /**
    * The registry's array is passed through with no filtering.
    */
   public String[] listRoots() {
      return FileSystemRegistry.listRoots();
   }

   public boolean mkdir() {
      boolean created = false;
      this.openConnection();

      try {
         // An existing entry also counts as success; mkdir() is called only when nothing exists at
         // the path.
         if (!this.connection.exists()) {
            this.connection.mkdir();
         }

         created = true;
         this.closeConnection();
      } catch (Throwable t) {
      }

      return created;
   }

   public boolean rename(String newName) {
      boolean renamed = false;
      this.openConnection();
      if (this.connection != null) {
         renamed = this.connection.rename("file://" + this.path.substring(0, this.path.lastIndexOf(47, this.path.length() - 2) + 1) + newName);
         this.closeConnection();
      }

      return renamed;
   }

   // reads a 24-bit little-endian value starting 4 bytes before the end of the file
   public long readTrailer() {
      long len = 0L;

      try {
         this.openConnection();
         long fileSize = this.connection.fileSize();
         InputStream in = this.connection.openInputStream();
         long skipped;
         // Loops because skip() may fall short. Example: a 10-byte file skips 6 bytes, then reads
         // bytes 6, 7 and 8.
         for(long left = fileSize - 4L; left > 0L && (skipped = in.skip(left)) > 0L; left -= skipped) {
         }
         // Example: bytes 0xFF, 0x00, 0x01 give 255 + 0 + 65536 = 65791.
         len = in.read() + (in.read() << 8) + (in.read() << 16);
         in.close();
         this.closeConnection();
      } catch (Throwable t) {
         len = -1L;
      }

      return len;
   }

   /**
    * Gives null on any failure; readFully throws if the stream ends before fileSize bytes arrive.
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
         try {
            // in is null if the failure came before the stream opened; the inner catch absorbs
            // that.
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
    * Deletes any existing file and creates it again, so the data replaces it rather than being
    * appended; true only when flush and close also succeed.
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
    * Failures are ignored, and no result is returned.
    */
   public void setHidden(boolean hidden) {
      this.openConnection();

      try {
         this.connection.setHidden(hidden);
         this.closeConnection();
      } catch (Throwable t) {
      }

   }

   /**
    * This API spells the setter setWriteable.
    */
   public void setWritable(boolean writable) {
      this.openConnection();

      try {
         this.connection.setWriteable(writable);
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
    * Identical copy loop.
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
         // A forced gc before the smaller 512-byte buffer is tried.
         System.gc();
         chunk = new byte[512];
      }

      int length = chunk.length;

      try {
         int len;
         // Runs until read() returns -1; reads of 0 bytes write nothing.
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
    * Deletes the source only after copy returns true; a failed delete gives false with the copy
    * left in place.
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
    * The per-call connection stays open under the returned stream until the next openConnection
    * replaces it.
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
    * readTrailer runs first with its own connection, then a fresh one supplies the stream handed
    * to LimitedInputStream with the int-cast trailer value.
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

   // last path segment; a trailing '/' of a directory name is kept
   private static String getFileName(String fullName) {
      String name = fullName;
      int fsIndex = name.lastIndexOf(47);
      // Example: "a/b/" has its last '/' at 3 = length - 1, the previous '/' is at 1, giving "b/";
      // "a/b.txt" gives "b.txt"; a name with no '/' comes back whole.
      if (fsIndex == name.length() - 1) {
         int start = -1;
         if (fsIndex != -1) {
            start = name.lastIndexOf(47, fsIndex - 1);
         }
         name = fullName.substring(start + 1);
      } else {
         name = fullName.substring(fsIndex + 1);
      }

      return name;
   }

   public void setIncludeHidden(boolean includeHidden) {
      this.includeHidden = includeHidden;
   }

   public boolean isIncludeHidden() {
      return this.includeHidden;
   }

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

   public void createOpened() throws Exception {
      this.writeConnection.create();
   }

   public long getOpenedFileSize() throws IOException {
      return this.writeConnection.fileSize();
   }

   public long getOpenedAvailableSize() {
      return this.writeConnection.availableSize();
   }

   public OutputStream openOutputStream(long offset) throws IOException {
      return this.writeConnection.openOutputStream();
   }

   public void closeOpened() throws IOException {
      this.writeConnection.close();
   }
}
