/*
 * Checks that Knox support depends only on the reported manufacturer, while the Samsung feature
 * check also needs the integer preference is_knox_support set to 1.
 */
package ixdetec.tabs.com.iotapplication.cloud.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void samsungFeaturesNeedSamsungAndTheLoginFlag() {
        // Before any manufacturer is set, the build reports no Knox support.
        assertFalse(AppController.isKnoxSupported());
        ShadowBuild.setManufacturer("samsung");
        assertTrue(AppController.isKnoxSupported());
        // A samsung device alone is not enough: without the preference the feature stays off.
        assertFalse(AppController.isSamsungFeatureEnabled(RuntimeEnvironment.getApplication()));
        AppController.setPrefInt(RuntimeEnvironment.getApplication(), "is_knox_support", 1);
        assertTrue(AppController.isSamsungFeatureEnabled(RuntimeEnvironment.getApplication()));
    }
}
