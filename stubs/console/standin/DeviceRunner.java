/*
 * Part of the device stand-in: the Robolectric runner that every test and the console use, so that
 * all of them share one sandbox. httpclient 4.5.14 is taken from the class path rather than the
 * old org.apache.http classes inside android-all, and the stand-in servers (Servers) are shared
 * with the host side. It also routes the device's http/https URLs through Android's own handlers
 * (DeviceNetwork).
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class DeviceRunner extends RobolectricTestRunner {
    static {
        DeviceNetwork.install();
    }

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("standin.Servers")
                .build();
    }
}
