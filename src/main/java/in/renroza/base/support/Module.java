/*
 * Mutable holder describing one module: a key, a display name, an arbitrary instance object, an
 * icon, a home-page flag, a load-default flag, and error and update counters. Both constructors
 * start the counters at zero, and each field has a setter for later changes.
 */
package in.renroza.base.support;

public class Module {
    private String keyId, moduleName;
    /**
     * loadDefault starts false and neither constructor sets it, so only setLoadDefault changes it.
     */
    private boolean loadDefault = false, addToHomePage;
    private Object moduleInstance;
    /**
     * errorCount and updateCount are not incremented here; callers replace them through their
     * setters.
     */
    private int icon, errorCount, updateCount;

    public Module(String keyId, String moduleName, Object moduleInstance, int icon, boolean addToHome) {
        this.keyId = keyId;
        this.moduleName = moduleName;
        this.moduleInstance = moduleInstance;
        this.icon = icon;
        this.updateCount = 0;
        this.errorCount = 0;
        this.addToHomePage = addToHome;
    }

    /**
     * This shorter constructor sets icon to 0 and leaves addToHomePage at false.
     */
    public Module(String keyId, String moduleName, Object moduleInstance) {
        this.keyId = keyId;
        this.moduleName = moduleName;
        this.moduleInstance = moduleInstance;
        this.icon = 0;
        this.updateCount = 0;
        this.errorCount = 0;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public boolean isAddToHomePage() {
        return addToHomePage;
    }

    public void setAddToHomePage(boolean addToHomePage) {
        this.addToHomePage = addToHomePage;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public Object getModuleInstance() {
        return moduleInstance;
    }

    public void setModuleInstance(Object moduleInstance) {
        this.moduleInstance = moduleInstance;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isLoadDefault() {
        return loadDefault;
    }

    public void setLoadDefault(boolean loadDefault) {
        this.loadDefault = loadDefault;
    }
}
