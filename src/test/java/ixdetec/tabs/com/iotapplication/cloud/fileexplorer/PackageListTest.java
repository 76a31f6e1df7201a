package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class PackageListTest {
    @Test
    public void roundTripsThroughXml() throws Exception {
        PackageList list = new PackageList();
        list.setPackages(new ArrayList<>(Arrays.asList("com.a", "com.b")));
        StringWriter xml = new StringWriter();
        new Persister().write(list, xml);
        assertEquals(Arrays.asList("com.a", "com.b"), new Persister().read(PackageList.class, xml.toString()).getPackages());
    }
}
