package com.lanberix.common.log;

/**
 * A higher number means more verbose. A message is written when its number is at most the
 * configured one: with INFO (6), DEBUG (7) is dropped and WARN (1) is kept. TESTING (-1) bypasses
 * filtering.
 */
public enum LogLevel {
    TESTING(-1), ERROR(0), WARN(1), NONE(5), INFO(6), DEBUG(7), TRACE(8);

    int level = 0;

    LogLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        String s = super.toString();
        if (level == 6) { // pad INFO to the width of the five-letter level names
            s = s + " ";
        } else if (level == 1) { // pad WARN likewise
            s = s + " ";
        }
        return s;
    }
}
