/*
 * Wraps one file-system connection opened through Connector with the given URL and access mode,
 * and forwards file queries, stream opening, creation, deletion, renaming and truncation to it.
 * Directory listings and file-system roots pass through the inherited toNameArray to become string
 * arrays. The no-argument constructor leaves the connection null, which isClosed reports, and
 * apart from isClosed and listRoots every method needs an opened connection.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileHandle
extends FileBase {

    private FileConnection connection;

    public FileHandle() {
    }

    /**
     * During construction the field is still null, so isClosed is true and the connection is
     * always opened; the mode value goes straight to Connector.open.
     */
    public FileHandle(String url, int mode) throws IOException {
        if(isClosed()) {
            connection = (FileConnection)Connector.open(url, mode);
        }
    }

    /**
     * Only tests whether a connection object exists: close does not clear the field, so after
     * close this still returns false.
     */
    public final boolean isClosed() {
        if(connection == null) {
            return true;
        }
        return false;
    }

    public final String[] listFiles() throws IOException {
        return toNameArray(connection.list());
    }

    public final boolean exists() {
        return connection.exists();
    }

    public final long getFileSize() throws IOException {
        return connection.fileSize();
    }

    public final InputStream openInputStream() throws IOException {
        return connection.openInputStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return connection.openOutputStream();
    }

    public final OutputStream openOutputStreamAt(long offset) throws IOException {
        return connection.openOutputStream(offset);
    }

    public final void truncate(long size) throws IOException {
        connection.truncate(size);
    }

    public final void close() throws IOException {
        connection.close();
    }

    public final void delete() throws IOException {
        connection.delete();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final boolean isDirectory() {
        return connection.isDirectory();
    }

    public final boolean canRead() {
        return connection.canRead();
    }

    public final boolean canWrite() {
        return connection.canWrite();
    }

    public final boolean isHidden() {
        return connection.isHidden();
    }

    public final long getLastModified() {
        return connection.lastModified();
    }

    public final void rename(String newName) throws IOException {
        connection.rename(newName);
    }

    /**
     * Reads roots from the platform registry rather than the connection, so it can be called on an
     * instance built without one.
     */
    public final String[] listRoots() {
        return toNameArray(FileSystemRegistry.listRoots());
    }

    public final long getAvailableSize() {
        return connection.availableSize();
    }
}
