/*
 * Holds one parsed ship row and answers view-dependent questions by comparing a viewing player's
 * key with playerKey, so the owner sees one field and anyone else its counterpart. The plain
 * setters and the FromIndex and FromExtra variants assign the same fields, and getCode and
 * getCodeValue return the same value.
 */
package com.ralnovio.battleshipsworld.board;

public class ShipRecord {

	private int shipNumber;
	private int turnNumber;
	private int score;
	/**
	 * ShipParser stores -1 here when the source field is empty.
	 */
	private int missCount;
	private int hitCount;

	private boolean selected;
	private boolean active;

	private String playerName;
	/**
	 * Lower-case when set by ShipParser; the For methods test it with case-sensitive equals,
	 * except sideOf and the methods built on it.
	 */
	private String playerKey;
	private String label;

	private String status;
	private String statusKey;
	private String owner;

	private String note;
	private String extra;
	private String code;
	private String sourceCode;

	private String horizontalText;
	private String verticalText;
	private String imageName;

	private int rotation;
	private int row;

	public void setShipNumber(int shipNumber) {
		this.shipNumber = shipNumber;
	}

	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setTurnNumber(int turnNumber) {
		this.turnNumber = turnNumber;
	}

	public void setPlayerKey(String playerKey) {
		this.playerKey = playerKey;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getShipNumber() {
		return shipNumber;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getTurnNumber() {
		return turnNumber;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getScore() {
		return score;
	}

	public void setMissCount(int missCount) {
		this.missCount = missCount;
	}

	public void setStatusKey(String statusKey) {
		this.statusKey = statusKey;
	}

	public int getMissCount() {
		return missCount;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCode() {
		return code;
	}

	public void setShipNumberFromIndex(int shipNumber) {
		this.shipNumber = shipNumber;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getPlayerName() {
		return playerName;
	}

	public void setTurnNumberFromIndex(int turnNumber) {
		this.turnNumber = turnNumber;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getPlayerKey() {
		return playerKey;
	}

	public void setScoreFromIndex(int score) {
		this.score = score;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLabel() {
		return label;
	}

	public void setMissCountFromIndex(int missCount) {
		this.missCount = missCount;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	public String getStatus() {
		return status;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getStatusKey() {
		return statusKey;
	}

	public void setCodeFromExtra(String code) {
		this.code = code;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * The owner gets playerName, anyone else status; a null viewing key throws
	 * NullPointerException.
	 */
	public String getNameFor(String viewingPlayerKey) {
		if (viewingPlayerKey.equals(getPlayerKey()))
			return getPlayerName();
		else
			return getStatus();
	}

	public int getHitCount() {
		return hitCount;
	}

	/**
	 * The owner gets statusKey; anyone else gets playerKey itself.
	 */
	public String getExtraFor(String viewingPlayerKey) {
		if (viewingPlayerKey.equals(getPlayerKey()))
			return getStatusKey();
		else
			return getPlayerKey();
	}

	public String getNote() {
		return note;
	}

	/**
	 * Returns the opposite of getNameFor: status for the owner, playerName for others.
	 */
	public String getStatusFor(String viewingPlayerKey) {
		if (viewingPlayerKey.equals(getPlayerKey()))
			return getStatus();
		else
			return getPlayerName();
	}

	public String getExtra() {
		return extra;
	}

	/**
	 * The owner gets turnNumber, others score; getOtherValueFor returns the opposite pair.
	 */
	public int getValueFor(String viewingPlayerKey) {
		if (viewingPlayerKey.equals(getPlayerKey()))
			return getTurnNumber();
		else
			return getScore();
	};

	public String getSourceCode() {
		return sourceCode;
	}

	public int getOtherValueFor(String viewingPlayerKey) {

		if (viewingPlayerKey.equals(getPlayerKey()))
			return getScore();
		else
			return getTurnNumber();

	};

	// 1 when the viewing player is the record's player, 2 otherwise
	public int sideOf(String viewingPlayerKey) {

		// Ignores case, unlike getNameFor and the other equals-based methods, so a mixed-case key
		// can be side 1 here yet fail their test.
		if (viewingPlayerKey.equalsIgnoreCase(getPlayerKey()))
			return 1;
		else
			return 2;

	}

	public String getImageName() {
		return imageName;
	}

	public int getRotation() {
		return rotation;
	}

	public void setHorizontalText(String text) {
		this.horizontalText = text;
	}

	public int getRow() {
		return row;
	}

	public void setVerticalText(String text) {
		this.verticalText = text;
	}

	public String getCodeValue() {
		return code;
	}

	/**
	 * Side 1 reads horizontalText, side 2 verticalText.
	 */
	public String getTextFor(String viewingPlayerKey) {

		if (sideOf(viewingPlayerKey) == 1)
			return getHorizontalText();
		else
			return getVerticalText();

	}

	/**
	 * Row 1 gives playerName and row 2 status; every other row, including 0 and negatives, gives
	 * an empty string.
	 */
	public String getDisplayName() {
		if (getRow() == 1)
			return getPlayerName();
		else if (getRow() == 2)
			return getStatus();
		else if (getRow() == 0)
			return "";
		else
			return "";
	}

	/**
	 * Writes the field opposite to getTextFor, the one getAltTextFor reads back: side 1 sets
	 * verticalText, side 2 horizontalText.
	 */
	public void assignText(String viewingPlayerKey, String text) {

		if (sideOf(viewingPlayerKey) == 1)
			setVerticalText(text);
		else
			setHorizontalText(text);

	};

	public String getAltTextFor(String viewingPlayerKey) {
		if (sideOf(viewingPlayerKey) == 1)
			return getVerticalText();
		else
			return getHorizontalText();
	}

	public String getHorizontalText() {
		return horizontalText;
	}

	public String getVerticalText() {
		return verticalText;
	}
}
