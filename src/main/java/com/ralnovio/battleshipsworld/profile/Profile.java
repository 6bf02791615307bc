/*
 * A plain holder for one user's profile, filled by ProfileParser from a five-field row. The parser
 * never sets the nickname, so it stays null unless setNickname is called. Every other field is set
 * by the parser.
 */
package com.ralnovio.battleshipsworld.profile;

public class Profile {

    private String avatar;
    private String username;
    private String nickname;
    private String status;
    private int level;
    /**
     * True only when the parser's fifth token equals 1.
     */
    private boolean active;

    public String getUsername() {
	return this.username;
    }
    
    public void setLevel(int level) {
	this.level = level;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public String getAvatar() {
	return this.avatar;
    }

    public void setAvatar(String avatar) {
	this.avatar = avatar;
    }

    public int getLevel() {
	return this.level;
    }

    public void setNickname(String nickname) {
	this.nickname = nickname;
    }

    public void setStatus(String status) {
	this.status = status;
    }
    
    public boolean isActive() {
        return active;
    }

    public String getNickname() {
        return nickname;
    }
    
    public String getStatus() {
        return status;
    }
}
