/*
 * Holds one promoted game's attributes and splits its display name into two lines, with break
 * points set by the owning manager's maxNameLength. Every string field starts empty and version
 * starts at zero, so entries built from input that lacks some attributes still compare and
 * serialize without null checks.
 */
package com.garnobex.lavabubble.ads;

public class GameEntry {
    public String image;
    public String url;
    public String id;
    public String name;
    public String text;
    public String type;
    public int version;
    public String firstLine;
    public String secondLine;
	/**
	 * Read only for maxNameLength, so the same name can split differently under managers with
	 * different limits.
	 */
	final MoreGamesManager owner;

    public GameEntry(MoreGamesManager owner) {
        this.owner = owner;
        this.id = "";
        this.name = "";
        this.url = "";
        this.type = "";
        this.image = "";
        this.version = 0;
        this.text = "";
        this.firstLine = "";
        this.secondLine = "";
    }

    /**
     * Names up to maxNameLength stay on one line; longer ones split on single spaces, and word
     * lengths are summed without the spaces between them. Example with maxNameLength 8: "Red Fox
     * Run" is 11 long with three words, and "RedFox" is 6, below 8, so the lines become "Red Fox"
     * and "Run". A single long word is never broken, and words after the sixth are dropped.
     */
    public void splitNameLines() {
        if (this.name.length() <= this.owner.maxNameLength) {
            this.firstLine = this.name;
            this.secondLine = "";
        } else {
            String[] words = this.name.split(" ");
            if (words.length == 1) {
                this.firstLine = this.name;
                this.secondLine = "";
            } else if (words.length == 2) {
                this.firstLine = words[0];
                this.secondLine = words[1];
            } else if (words.length == 3) {
                if ((words[0] + words[1]).length() < this.owner.maxNameLength) {
                    this.firstLine = words[0] + " " + words[1];
                    this.secondLine = words[2];
                } else {
                    this.firstLine = words[0];
                    this.secondLine = words[1] + " " + words[2];
                }
            } else if (words.length == 4) {
                this.firstLine = words[0] + " " + words[1];
                this.secondLine = words[2] + " " + words[3];
            } else if (words.length == 5) {
                if ((words[0] + words[1] + words[2]).length() < this.owner.maxNameLength) {
                    this.firstLine = words[0] + " " + words[1] + " " + words[2];
                    this.secondLine = words[3] + " " + words[4];
                } else {
                    this.firstLine = words[0] + " " + words[1];
                    this.secondLine = words[2] + " " + words[3] + " " + words[4];
                }
            } else if (words.length >= 6) {
                this.firstLine = words[0] + " " + words[1] + " " + words[2];
                this.secondLine = words[3] + " " + words[4] + " " + words[5];
            }
        }
    }
}
