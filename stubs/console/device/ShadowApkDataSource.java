/*
 * Part of the device stand-in: how Android reads an APK's bytes when it checks the APK's signing
 * block (PackageManager.getPackageArchiveInfo with GET_SIGNATURES). Android maps the file into
 * memory and wraps it in its own DirectByteBuffer constructor, which the JVM does not have; this
 * reads the same bytes through a file channel, so that the real v2/v3 signature check runs on the
 * real file. Registered in robolectric.properties.
 */
package device;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
    @RealObject
    private Object realObject;

    /** Feeds size bytes from offset (within this part of the file) into the digester. */
    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
            long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(realObject, "mFd");
        long start = ReflectionHelpers.<Long>getField(realObject, "mFilePosition") + offset;
        // The descriptor belongs to the caller: the channel is not closed here.
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate(size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) {
                throw new IOException("APK ends before offset " + (start + size));
            }
        }
        buffer.flip();
        Method consume = realObject.getClass().getClassLoader()
                .loadClass("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, buffer);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
