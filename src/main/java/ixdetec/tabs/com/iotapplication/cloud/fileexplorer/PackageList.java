package ixdetec.tabs.com.iotapplication.cloud.fileexplorer;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Serialized by Simple XML; the export writes it and the import reads it back.
 */
@Root
public class PackageList {

    // The field name is the XML element name of the stored list
    @ElementList
    private List<String> a;

    /**
     * May return null if the XML held no list.
     */
    public List<String> getPackages() {
        return a;
    }

    public void setPackages(List<String> packages) {
        this.a = packages;
    }
}
