/*
 * Enum singleton holding one mutable string, shared through INSTANCE and null until setValue is
 * called.
 */
package app.web;

public enum StringHolder{

    /**
     * 枚举
     */
    INSTANCE;

    public String value = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
