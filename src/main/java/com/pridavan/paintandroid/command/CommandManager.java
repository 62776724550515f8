package com.pridavan.paintandroid.command;

import android.graphics.Bitmap;

/**
 * Manages the commands and allows undo and redo.
 */
public interface CommandManager {
	Command getNextCommand();

	boolean hasNextCommand();

	boolean hasCommands();

	void redo();

	void undo();

	void resetAndClear();

	void setOriginalBitmap(Bitmap bitmap);

	boolean commitCommand(Command command);

	int getNumberOfCommands();
}
