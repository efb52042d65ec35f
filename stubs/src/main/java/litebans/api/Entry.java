/* Stand-in for the LiteBans API (no registry serves it): only the members that the plugin calls. */
package litebans.api;

/** A punishment entry: type ("ban", ...), the player's UUID, who gave it and why. */
public final class Entry {

    private final String type;
    private final String uuid;
    private final String executorName;
    private final String reason;

    public Entry(String type, String uuid, String executorName, String reason) {
        this.type = type;
        this.uuid = uuid;
        this.executorName = executorName;
        this.reason = reason;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getExecutorName() {
        return executorName;
    }

    public String getReason() {
        return reason;
    }
}
