/* Stand-in for the server's whitelist classes (the server is not served): what WhitelistNames reaches by reflection. */
package net.minecraft.server.players;

public class PlayerList {

    private final UserWhiteList whiteList;

    public PlayerList(UserWhiteList whiteList) {
        this.whiteList = whiteList;
    }

    public UserWhiteList getWhiteList() {
        return whiteList;
    }
}
