package telvabex.common.rest.serialization;

/**
 * Marks a member that has no value at all, as distinct from null: serialisers leave it out.
 */
public final class NotSet {
    public static final NotSet VALUE = new NotSet();

    private NotSet() {
    }

    public static boolean isTrue(Object value) {
        return value instanceof NotSet;
    }
}
