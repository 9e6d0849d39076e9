package telvabex.common.rest.serialization;

/*
 * Some objects need a custom JSON representation. Implement this to provide one.
 */
public interface JSONSerializable {
    /**
     * The returned value stands for this object in JSON output.
     */
    public Object serializeToJSON();
}
