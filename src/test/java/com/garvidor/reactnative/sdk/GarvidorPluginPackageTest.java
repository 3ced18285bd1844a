/*
 * Checks under Robolectric that the React Native package hands over exactly one native module and
 * no view managers. The module must be a GarvidorPluginModule registered under the name
 * GarvidorPlugin. The ReactApplicationContext wraps Robolectric's application, so the package can
 * be asked for its modules without a running React Native host.
 */
package com.garvidor.reactnative.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarvidorPluginPackageTest {

    @Test
    public void packageHandsReactNativeOneModuleAndNoViews() {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        GarvidorPluginPackage pluginPackage = new GarvidorPluginPackage();

        List<NativeModule> modules = pluginPackage.createNativeModules(reactContext);

        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GarvidorPluginModule);
        assertEquals("GarvidorPlugin", modules.get(0).getName());
        assertTrue(pluginPackage.createViewManagers(reactContext).isEmpty());
    }
}
