/*
 * Full-screen 128 by 128 canvas that paints only the name-entry grid and turns each key press into
 * changes of Game's static fields. keyPressed dispatches on Game.state to one handler per state,
 * and handleDialogKey further on Game.subState. The handlers mostly set request flags and the next
 * state rather than acting themselves, so whatever reads Game must pick those flags up. hideNotify
 * and showNotify stop and restart music when the canvas loses or regains the display, outside the
 * states they exclude.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class Screen extends GameCanvas
{
	public static int width;
	public static int height;

	public Screen()
	{
		// false keeps key events flowing to keyPressed rather than leaving them only to
		// getKeyStates polling.
		super(false);
		// CharGridInput's constructor reads width, so a Screen must be built before it.
		width = 128;
		height = 128;
		setFullScreenMode(true);
	}

	public final void repaintNow()
	{
		// serviceRepaints blocks until the queued paint has run, so the frame is drawn when this
		// returns.
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics graphics)
	{
		if (Game.gridMenu != null)
		{
			Game.gridMenu.paintFrame(graphics);
		}
	}
	
	public final void keyPressed(int keyCode)
	{
		// States without a case ignore key presses.
		switch (Game.state)
		{
			case 10:
				handleSettingsKey(keyCode);
				return;

			case 8:
			case 9:
				handleListKey(keyCode);
				return;

			case 7:
				handleAboutKey(keyCode);
				return;

			case 6:
				handleMenuKey(keyCode);
				return;

			case 13:
				Game.gridMenu.handleKey(keyCode);
				return;

			case 15:
				handleDialogKey(keyCode);
				return;

			case 12:
				handleGameKey(keyCode);
				return;

			default:
				break;
		}
	}

	public static void handleMenuKey(int keyCode)
	{
		// Pressing 4, 6, 3 in a row unlocks the debug keys of the game screen
		if (!Game.cheatActive)
		{
			// A 52 always arms step one; after it a 54 arms step two, and after that a 51
			// activates the cheat. Any other key in between clears both steps, and once active
			// nothing here turns it off.
			if (keyCode == 52)
			{
				Game.keyStepOne = true;
			} 
			else if (Game.keyStepOne && !Game.keyStepTwo)
			{
				if (keyCode == 54)
				{
					Game.keyStepTwo = true;
				} 
				else
				{
					Game.keyStepOne = false;
					Game.keyStepTwo = false;
					Game.cheatActive = false;
				}
			}
			else if (Game.keyStepTwo)
			{
				if (keyCode == 51)
				{
					Game.cheatActive = true;
				} 
				else
				{
					Game.keyStepOne = false;
					Game.keyStepTwo = false;
					Game.cheatActive = false;
				}
			}
		}
		// Up and down wrap around creditLines, so the menu length follows whichever label set
		// CharGridInput.tick chose.
		if (keyCode == 50 || keyCode == -1)
		{
			GameScreen.menuIndex--;
			if (GameScreen.menuIndex < 0)
			{
				GameScreen.menuIndex += Game.creditLines.length;
			}
		}
		if (keyCode == 56 || keyCode == -2)
		{
			GameScreen.menuIndex = GameScreen.menuIndex != Game.creditLines.length - 1 ? GameScreen.menuIndex + 1 : 0;
		}
		if (keyCode == -7)
		{
			Game.state = 14;
			Game.subState = 14;
		}
		// The altMenu layout has an extra entry at index 1 that resumes play in state 12, pushing
		// each later entry down by one.
		if (keyCode == 53 || keyCode == -5 || keyCode == -6)
		{
			if (!Game.altMenu)
			{
				switch (GameScreen.menuIndex)
				{
				case 0:
					// Index 0 starts over directly only at level 0 (level 1 in the alt layout),
					// resetting level, score and aimMode and giving 5 moves; otherwise it opens
					// the confirmation in subState 1.
					if (Game.level == 0)
					{
						Game.state = 11;
						Game.seasonPending = true;
						Game.level = 0;
						Game.levelPending = true;
						Game.moves = 5;
						Game.score = 0;
						Game.aimMode = 0;
						if (MidiPlayer.soundEnabled)
						{
							Game.pendingLevelMusic = true;
						}
						break;
					}
					Game.state = 14;
					Game.subState = 1;
					break;
				case 1:
					Game.state = 10;
					break;
				case 2:
					Game.state = 7;
					// Entering state 7 sets reloadRecordsReq, and handleAboutKey ignores the back
					// key until it is cleared.
					Game.reloadRecordsReq = true;
					break;
				case 3:
					Game.scrollable = true;
					Game.scrollReset = false;
					Game.state = 8;
					Game.popupVisible = true;
					Game.scrollPos = 0;
					break;
				case 4:
					Game.scrollable = true;
					Game.scrollReset = false;
					Game.state = 9;
					Game.popupVisible = true;
					Game.scrollPos = 0;
					break;
				case 5:
					Game.state = 14;
					Game.subState = 14;
					break;
				}
			} 
			else
			{
				switch (GameScreen.menuIndex)
				{
				case 0:
					if (Game.level == 1)
					{
						Game.state = 11;
						Game.seasonPending = true;
						Game.level = 0;
						Game.levelPending = true;
						Game.moves = 5;
						Game.score = 0;
						Game.aimMode = 0;
						if (MidiPlayer.soundEnabled)
						{
							Game.pendingLevelMusic = true;
						}
						break;
					}
					Game.state = 14;
					Game.subState = 1;
					break;
				case 1:
					Game.state = 12;
					Game.seasonPending = true;
					if (MidiPlayer.soundEnabled)
					{
						Game.pendingLevelMusic = true;
					}
					break;
				case 2:
					Game.state = 10;
					break;
				case 3:
					Game.state = 7;
					Game.reloadRecordsReq = true;
					break;
				case 4:
					Game.scrollable = true;
					Game.scrollReset = false;
					Game.state = 8;
					Game.popupVisible = true;
					Game.scrollPos = 0;
					break;
				case 5:
					Game.scrollable = true;
					Game.scrollReset = false;
					Game.state = 9;
					Game.popupVisible = true;
					Game.scrollPos = 0;
					break;
				case 6:
					Game.state = 14;
					Game.subState = 14;
					break;
				}
			}
		}
	}

	public static void handleListKey(int keyCode)
	{
		if (keyCode == 50 || keyCode == -1)
		{
			Game.menuArrows.tick = 0;
			Game.blinkLeft = true;
			// Scrolling up stops at 0; scrolling down has no bound here and moves only while
			// scrollable is set.
			if (Game.scrollPos != 0)
			{
				Game.scrollPos--;
			}
		}
		if (keyCode == 56 || keyCode == -2)
		{
			Game.menuArrows.tick = 0;
			Game.blinkRight = true;
			if (Game.scrollable)
			{
				Game.scrollPos++;
			}
		}
		if (keyCode == -7)
		{
			Game.state = 6;
		}
	}

	public static void handleAboutKey(int keyCode)
	{
		if (!Game.reloadRecordsReq && keyCode == -7)
		{
			Game.state = 6;
		}
	}

	public static void handleSettingsKey(int keyCode)
	{
		if (keyCode == 50 || keyCode == -1)
		{
			GameScreen.selectedRow--;
			if (GameScreen.selectedRow < 0)
			{
				GameScreen.selectedRow += Game.optionItems.length;
			}
		}
		if (keyCode == 56 || keyCode == -2)
		{
			GameScreen.selectedRow = GameScreen.selectedRow != Game.optionItems.length - 1 ? GameScreen.selectedRow + 1 : 0;
		}
		// Select, left and right all toggle the selected row, so left and right do not choose
		// different values.
		if (keyCode == -6 || keyCode == 53 || keyCode == -5 || keyCode == 52 || keyCode == -3 || keyCode == 54 || keyCode == -4)
		{
			switch (GameScreen.selectedRow)
			{
				case 0:
					if ((Game.settingsFlags & 1) == 1)
					{
						// -2 is ~1, so this clears bit 1; rows 1 to 3 do the same with masks 2, 4
						// and 8.
						Game.settingsFlags &= -2;
					} 
					else
					{
						Game.settingsFlags |= 1;
					}
					break;
				case 1:
					if ((Game.settingsFlags & 2) == 2)
					{
						Game.settingsFlags &= -3;
					} 
					else
					{
						Game.settingsFlags |= 2;
					}
					break;
				case 2:
					if ((Game.settingsFlags & 4) == 4)
					{
						Game.settingsFlags &= -5;
					} 
					else
					{
						Game.settingsFlags |= 4;
					}
					break;
				case 3:
					if ((Game.settingsFlags & 8) == 8)
					{
						Game.settingsFlags &= -9;
					} 
					else
					{
						Game.settingsFlags |= 8;
					}
					break;
				case 4:
					if (MidiPlayer.soundEnabled)
					{
						MidiPlayer.soundEnabled = false;
						// Turning sound off also requests a stop; pendingMenuMusic is raised
						// either way.
						Game.pendingStop = true;
					} 
					else
					{
						MidiPlayer.soundEnabled = true;
					}
					Game.pendingMenuMusic = true;
					break;
			}
			// Raised after every toggle key, whatever row is selected.
			Game.deleteOptionsReq = true;
		}
		if (keyCode == -7)
		{
			Game.state = 6;
		}
	}

	public static void handleGameKey(int keyCode)
	{
		if (keyCode == -7)
		{
			Game.seasonChangePending = true;
			Game.state = 6;
			// Index 1 is the resume entry of the altMenu layout, so the reopened menu points at
			// it.
			GameScreen.menuIndex = 1;
			if (MidiPlayer.soundEnabled)
			{
				Game.pendingMenuMusic = true;
			}
		}
		if (keyCode == -6 && Game.moves > 0)
		{
			// aimMode picks shiftReq or removeReq for the action key and can only be switched
			// while moves remain.
			Game.aimMode = Game.aimMode == 1 ? 0 : 1;
		}
		if (Game.cheatActive)
		{
			if (keyCode == 35 && Game.level != 40)
			{
				Game.levelPending = true;
			}
			if (keyCode == 42)
			{
				Game.delayTicks = 3;
			}
			if (keyCode == 49)
			{
				Game.placeReq = true;
			}
			if (keyCode == 51)
			{
				Game.placeColumnReq = true;
			}
			if (keyCode == 55)
			{
				Game.seasonReq = true;
			}
		}
		if (keyCode == 50 || keyCode == -1)
		{
			// Inside the grid a direction picks the neighbour as swap target only if it lies
			// within rows 0 to 10 and columns 0 to 12 and its low 16 bits are non-zero; otherwise
			// selection leaves the grid. Outside the grid the key becomes a move request.
			if (Game.inGrid)
			{
				if (Game.selRow - 1 >= 0)
				{
					if ((Game.cells[Game.selRow - 1][Game.selCol] & 0xffff) != 0)
					{
						Game.selecting = true;
						Game.swapCol = Game.selCol;
						Game.swapRow = Game.selRow - 1;
					} 
					else
					{
						Game.inGrid = false;
					}
				} 
				else
				{
					Game.inGrid = false;
				}
			} 
			else
			{
				Game.moveUpReq = true;
				Game.moveRequested = true;
			}
		}
		if (keyCode == 56 || keyCode == -2)
		{
			if (Game.inGrid)
			{
				if (Game.selRow + 1 <= 10)
				{
					if ((Game.cells[Game.selRow + 1][Game.selCol] & 0xffff) != 0)
					{
						Game.selecting = true;
						Game.swapCol = Game.selCol;
						Game.swapRow = Game.selRow + 1;
					} 
					else
					{
						Game.inGrid = false;
					}
				} 
				else
				{
					Game.inGrid = false;
				}
			} 
			else
			{
				Game.moveDownReq = true;
				Game.moveRequested = true;
			}
		}
		if (keyCode == 52 || keyCode == -3)
		{
			if (Game.inGrid)
			{
				if (Game.selCol - 1 >= 0)
				{
					if ((Game.cells[Game.selRow][Game.selCol - 1] & 0xffff) != 0)
					{
						Game.selecting = true;
						Game.swapCol = Game.selCol - 1;
						Game.swapRow = Game.selRow;
					} 
					else
					{
						Game.inGrid = false;
					}
				} 
				else
				{
					Game.inGrid = false;
				}
			} 
			else
			{
				Game.moveLeftReq = true;
				Game.moveRequested = true;
			}
		}
		if (keyCode == 54 || keyCode == -4)
		{
			if (Game.inGrid)
			{
				if (Game.selCol + 1 <= 12)
				{
					if ((Game.cells[Game.selRow][Game.selCol + 1] & 0xffff) != 0)
					{
						Game.selecting = true;
						Game.swapCol = Game.selCol + 1;
						Game.swapRow = Game.selRow;
					} 
					else
					{
						Game.inGrid = false;
					}
				} 
				else
				{
					Game.inGrid = false;
				}
			} 
			else
			{
				Game.moveRightReq = true;
				Game.moveRequested = true;
			}
		}
		// The action key is ignored while locked or animating. aimMode picks which of the two
		// action flags is raised.
		if (!Game.boardChanged && !Game.hasMoves && (keyCode == 53 || keyCode == -5))
		{
			if (Game.aimMode == 0)
			{
				Game.shiftReq = true;
				return;
			}
			if (Game.aimMode == 1)
			{
				Game.removeReq = true;
			}
		}
	}

	public final void handleDialogKey(int keyCode)
	{
		switch (Game.subState)
		{
			case 14:
				handleExitConfirmKey(keyCode);
				return;

			// CharGridInput.tick opens this dialog before name entry; any non-zero key goes on to
			// state 13, where keys reach the name grid.
			case 6:
				if (keyCode != 0)
				{
					Game.state = 13;
				}
				return;

			case 5:
			case 10:
				if (keyCode != 0)
				{
					// At level 40 the dialog leads to name entry in state 13; before it a new
					// level is requested and play continues in state 12.
					if (Game.level == 40)
					{
						Game.state = 13;
					} 
					else
					{
						Game.levelPending = true;
						Game.state = 12;
					}
				}
				return;

			case 9:
			case 4:
				if (keyCode != 0)
				{
					if (Game.level == 40)
					{
						Game.state = 13;
					} 
					else
					{
						Game.levelPending = true;
						Game.state = 12;
					}
				}
				return;

			case 12:
				if (keyCode != 0)
				{
					Game.state = 7;
				}
				return;

			case 1:
				handleRestartConfirmKey(keyCode);
				return;

			case 13:
				handleSoundPromptKey(keyCode);
				return;

			default:
				break;
		}
	}

	public static void handleSoundPromptKey(int keyCode)
	{
		// Both answers set soundEnabled and move on to state 3; other keys leave the prompt open.
		if (keyCode == -6)
		{
			MidiPlayer.soundEnabled = true;
			Game.state = 3;
		}
		if (keyCode == -7)
		{
			MidiPlayer.soundEnabled = false;
			Game.state = 3;
		}
	}

	public static void handleRestartConfirmKey(int keyCode)
	{
		// Confirming only raises restartReq and leaves Game.state unchanged; the back key returns
		// to the menu.
		if (keyCode == -6)
		{
			Game.restartReq = true;
			if (MidiPlayer.soundEnabled)
			{
				Game.pendingLevelMusic = true;
			}
		}
		if (keyCode == -7)
		{
			Game.state = 6;
		}
	}

	public void hideNotify()
	{
		// Only states outside 0, 1, 3, 4, 5, 14 and 15 touch music; stopping is skipped when
		// currentTrack is -1.
		if (Game.state != 0 && Game.state != 1 && Game.state != 3 && Game.state != 4 && Game.state != 5 && Game.state != 15 && Game.state != 14)
		{
			if (Game.currentTrack != -1)
			{
				Game.midi.stopCurrent();
			}
			if (Game.state == 12 || Game.state == 11)
			{
				// Leaving during play points the menu at index 1 for when it is shown again.
				GameScreen.menuIndex = 1;
			}
			Game.refreshMusic();
		}
	}

	public void showNotify()
	{
		// Play states 11 and 12 resume track 1 and the other non-excluded states track 0, each
		// recorded in currentTrack so hideNotify knows a track is playing.
		if (Game.state == 12 || Game.state == 11)
		{
			Game.midi.play(1, -1);
			Game.currentTrack = 1;
			Game.refreshMusic();
		} 
		else if (Game.state != 0 && Game.state != 1 && Game.state != 3 && Game.state != 4 && Game.state != 5 && Game.state != 15 && Game.state != 14)
		{
			Game.midi.play(0, -1);
			Game.currentTrack = 0;
			Game.refreshMusic();
		}
	}

	public static void handleExitConfirmKey(int keyCode)
	{
		if (keyCode == -6)
		{
			// Confirming only raises quitReq; the back key returns to state 6.
			Game.quitReq = true;
		}
		if (keyCode == -7)
		{
			Game.state = 6;
		}
	}
}
