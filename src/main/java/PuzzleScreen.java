/*
 * Runs one of ten timed puzzle rounds, picked by `mode`, and draws it with MIDP `Graphics`:
 * arithmetic with a hidden answer or operand, coloured columns, counting pairs in a grid,
 * repeating a flashed sequence, counting a scrolled symbol, counting stacked blocks, completing a
 * dot pattern, continuing a number series, and a tile sum. A `load*Images` call sets the mode,
 * drops old images, stores new ones, and then `layoutForMode` computes geometry and arrays before
 * `setState(0)` starts play through `nextQuestion`. The host then calls `updateFrame` once per
 * frame with the key states, which drives the clock, blink and typed answer and judges it, and
 * calls `paint` to draw. Shared fields such as `playerInput`, `targetValue`, `cells`, `cursor` and
 * `displayText` carry each question between `nextQuestion`, `updateFrame` and `paint`. The clock
 * counts down `timeLimit` units of 20 frames each, shows what is left as a bar, and switches to
 * state 4 when it runs out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen {
  /**
   * `margin` takes the host's line height and serves as vertical spacing in several layouts;
   * `timeLimit` is in units of 20 `updateFrame` calls.
   */
  public PuzzleScreen(SpeechGame game) {
    this.game = game;
    this.anchor = Graphics.TOP | Graphics.LEFT;
    // This field is public, so it can be changed before a later `setState(0)` copies it into
    // `remainingUnits`; it is also the divisor of the bar percentage.
    this.timeLimit = 60;
    this.margin = this.game.lineHeight;

  }
  // ---------------------------------------------------------------------
  // Public control interface
  // ---------------------------------------------------------------------

  public final void loadCellImages(Image background, Image bar, Image highlight, Image image, int newMode) {
    // Mode is set first and images are stored only after `releaseImages`, because that method
    // nulls every image field; `layoutForMode` must come last since it reads the new images and
    // starts the first question.
    this.mode = newMode;
    this.releaseImages();
    this.background = background;
    this.barImage = bar;
    this.highlightImage = highlight;

    // Mode 6 draws blocks from one sheet whose width is the block size; every other mode that uses
    // this loader draws digits from a glyph strip, so it needs the text height and character
    // metrics.
    if (this.mode == 6) {
      this.cellImage = image;
      this.cellSize = this.cellImage.getWidth();
    } else {
      this.glyphImage = image;
      this.highlightImage = highlight;
      // Without a glyph image the host line height is used, so text layouts still get a height.
      this.textHeight = this.glyphImage == null ? this.game.lineHeight : this.glyphImage.getHeight();
      this.initCharMetrics();
    }

    this.layoutForMode();
  }

  /**
   * Mode 4 takes a 3x3 icon sheet plus a matching highlight sheet; any other mode here takes a
   * glyph strip and the three-part column image that mode 2 lays out.
   */
  public final void loadIconImages(Image background, Image bar, Image highlight, Image first, Image second, int newMode) {
    this.mode = newMode;
    this.releaseImages();
    this.background = background;
    this.barImage = bar;
    this.highlightImage = highlight;

    if (this.mode == 4) {
      this.iconSheet = first;
      this.iconHighlight = second;
    } else {
      this.glyphImage = first;
      this.columnImage = second;
      this.textHeight = this.glyphImage == null ? this.game.lineHeight : this.glyphImage.getHeight();
    }

    this.layoutForMode();
  }


  /**
   * Mode 9 takes three tile sheets; other modes take three symbol sheets, and the first sheet's
   * width sets the symbol size.
   */
  public final void loadTileImages(Image background, Image bar, Image highlight, Image first, Image second, Image third, int newMode) {
    this.mode = newMode;
    this.releaseImages();
    this.background = background;
    this.barImage = bar;
    this.highlightImage = highlight;

    if (this.mode == 9) {
      this.tileImage1 = first;
      this.tileImage2 = second;
      this.tileImage3 = third;
      this.firstWidth = this.tileImage1.getWidth();
      // Each tile sheet holds six frames stacked vertically, so a frame is a sixth of the sheet
      // height.
      this.firstHeight = this.tileImage1.getHeight() / 6;
      this.secondWidth = this.tileImage2.getWidth();
      this.secondHeight = this.tileImage2.getHeight() / 6;
      this.thirdWidth = this.tileImage3.getWidth();
      this.thirdHeight = this.tileImage3.getHeight() / 6;
      // The second and third tiles are placed at fixed offsets inside the first, picked by the
      // first tile's width (80, 64 or anything else); both share one vertical offset.
      if (this.firstWidth == 80) {
        this.offsetX = 0;
        this.offsetY = 12;
        this.offsetX2 = 37;
        this.offsetY2 = this.offsetY;
      } else if (this.firstWidth == 64) {
        this.offsetX = 1;
        this.offsetY = 9;
        this.offsetX2 = 30;
        this.offsetY2 = this.offsetY;
      } else {
        this.offsetX = 0;
        this.offsetY = 5;
        this.offsetX2 = 10;
        this.offsetY2 = this.offsetY;
      }
    } else {
      this.symbolImage1 = first;
      this.symbolImage2 = second;
      this.symbolImage3 = third;
      this.cellSize = this.symbolImage1.getWidth();
    }

    this.layoutForMode();
  }

  /**
   * Computes per-mode positions and allocates the arrays that `nextQuestion` fills, then restarts
   * the round; any mode outside 0 to 9 gets no layout.
   */
  private void layoutForMode() {
    // The bar image holds two strips of equal height stacked vertically; see `drawBar`.
    this.halfBarHeight = this.barImage.getHeight() >> 1;
    int sideGap;

    switch (this.mode) {
      case 0:
        // Centres one line of text in the height left after the top background image and the
        // host's bottom bar.
        this.textY = (this.game.screenHeight - (this.background != null ? this.background.getHeight() : 0) - this.game.bottomBarHeight - this.textHeight) >> 1;
        break;
      case 1:
        this.textY = (this.game.screenHeight - (this.background != null ? this.background.getHeight() : 0) - this.game.bottomBarHeight - this.textHeight) >> 1;
        break;
      case 2:
        // The column image holds three same-size variants side by side, chosen by `colorOffset`.
        this.cellWidth = this.columnImage.getWidth() / 3;
        this.cellHeight = this.columnImage.getHeight();
        this.rowY = this.game.screenHeight - (this.halfBarHeight << 1) - this.game.bottomBarHeight - this.cellHeight;
        // The shift binds after the subtraction, so this is (width - 3 columns) / 4. For example,
        // width 128 and column 30 give 9, so the columns sit at 9, 49 and 89.
        sideGap = this.game.screenWidth - this.cellWidth * 3 >> 2;
        this.column1X = sideGap;
        this.column2X = (this.game.screenWidth - this.cellWidth) >> 1;
        this.column3X = this.game.screenWidth - this.cellWidth - sideGap;
        this.textY = (this.game.screenHeight - (this.background != null ? this.background.getHeight() : 0) - this.game.bottomBarHeight - this.textHeight) >> 1;
        break;
      case 3:
        // Nine symbol values for the 3x3 grid of mode 3.
        this.cells = new int[9];
        this.labelY = this.game.screenHeight - this.game.bottomBarHeight - this.halfBarHeight - this.textHeight;
        break;
      case 4:
        // Up to eight sequence steps; `nextQuestion` caps `level` at 8 to fit.
        this.cells = new int[8];
        this.iconWidth = this.iconSheet.getWidth();
        // The icon sheet has nine frames stacked vertically, one per grid position.
        this.iconHeight = this.iconSheet.getHeight() / 9;
        this.iconGap = this.iconWidth >> 2;
        this.topY = (this.background != null ? this.background.getHeight() : 0) << 1;
        this.level = 3;
        break;
      case 5:
        // Enough cells at a pitch of `cellSize` + 6 to span the screen plus one. For example,
        // width 128 and size 16 give 134 / 22 = 6, plus 1 = 7.
        this.cellCount = (this.game.screenWidth + 6) / (this.cellSize + 6) + 1;
        this.cells = new int[this.cellCount];
        // A one-element array holds the scroll offset of the row.
        this.scrollX = new int[1];
        this.topY = (this.game.screenHeight - ((this.background != null ? this.background.getHeight() : 0) << 1) - this.cellSize - 12 - (this.game.lineHeight + 2 << 1)) >> 1;
        this.labelY = this.topY + this.cellSize + 12;
        this.labelY += (this.game.screenHeight - this.labelY - this.halfBarHeight - this.game.bottomBarHeight - (this.game.lineHeight + 2 << 2) - this.margin) >> 1;
        break;
      case 6:
        // Columns leave 64 pixels of width free; depth uses the same count, so with width 176 and
        // size 16 there are 7 columns, 3 layers and 7 depths, giving 147 cells.
        this.columns = (this.game.screenWidth - 64) / this.cellSize;
        this.layers = 3;
        this.gridRows = this.columns;
        this.cellTotal = this.columns * this.layers * this.gridRows;
        this.cellX = new int[this.cellTotal];
        this.cellY = new int[this.cellTotal];
        this.cellState = new int[this.cellTotal];
        this.labelY = this.game.screenHeight - this.game.bottomBarHeight - (this.halfBarHeight << 1) - this.margin;
        break;
      case 7:
        this.cellCount = 4;
        this.dotSize = 4;
        this.cellPixels = 16;
        if (this.game.screenHeight < 128) {
          this.dotSize = 4;
          this.cellPixels = 16;
        }

        // Four boxes share the width with five equal gaps. For example, width 128 and 16-pixel
        // boxes give 12, so boxes start at 12, 40, 68 and 96.
        this.gap = (this.game.screenWidth - this.cellCount * this.cellPixels) / 5;
        this.topY = (this.game.screenHeight - (this.cellPixels << 1) - this.textHeight - this.gap) >> 1;
        this.bottomY = this.topY + this.cellPixels + this.gap;
        // 128 entries: four 16-dot grids for the sequence row (0 to 63), then four for the answer
        // choices (64 to 127).
        this.cells = new int[(this.cellCount << 1) * 16];
        break;
      case 8:
        this.cellCount = 5;
        this.cells = new int[this.cellCount];
        break;
      case 9:
        // The tile is centred horizontally; the vertical centring uses the tile width and leaves
        // room for two margins.
        this.gridX = (this.game.screenWidth - this.tileImage1.getWidth()) >> 1;
        this.gridY = (this.game.screenHeight - this.tileImage1.getWidth() - (this.margin << 1)) >> 1;
        break;
      default:
        break;
    }

    // Layout always ends by restarting play, so every load call begins a fresh round.
    this.setState(0);
  }

  /**
   * Only state 0 sets anything up; any other state just stops the clock count and is stored, so
   * `paint` and `updateFrame` change behaviour.
   */
  public final void setState(int newState) {
    this.elapsedUnits = 0L;
    switch (newState) {
      case 0:
        this.level = 3;
        // The next question is built before the counters are reset, so its `roundCount` increment
        // is wiped and a new round starts at 0; `level` is set first because mode 4 reads it.
        this.nextQuestion();
        this.remainingUnits = this.timeLimit;
        this.frameCounter = 0;
        this.elapsedUnits = 0L;
        this.score = 0;
        this.roundCount = 0;
        this.barWidth = this.barImage.getWidth();
        // -1 means nothing typed yet; every screen treats it as "show the blinking ?".
        this.playerInput = -1;
        this.keyValue = 0;
        break;
      default:
        break;
    }

    this.state = newState;
  }

  /**
   * Score times a per-mode weight. For example, mode 5 with a score of 4 gives 4 * 8 = 32.
   */
  public final int getPoints() {
    return this.score * pointValues[this.mode];
  }

  /**
   * Builds a number of at most two digits: a single digit already held gets the new digit
   * appended. For example, keys 4 then 2 give 42, and a third key 7 starts over at 7.
   */
  private void recordInput() {
    if (this.playerInput >= 0 && this.playerInput <= 9) {
      this.playerInput = this.playerInput * 10 + this.keyValue;
    } else {
      this.playerInput = this.keyValue;
    }
  }

  /**
   * Returns true when no digit key is down. Otherwise it stores the digit and returns false; when
   * several are down, the lowest digit wins.
   */
  private boolean readKeyInput() {
    if (this.keyZero) {
      this.keyValue = 0;
    } else if (this.keyOne) {
      this.keyValue = 1;
    } else if (this.keyTwo) {
      this.keyValue = 2;
    } else if (this.keyThree) {
      this.keyValue = 3;
    } else if (this.keyFour) {
      this.keyValue = 4;
    } else if (this.keyFive) {
      this.keyValue = 5;
    } else if (this.keySix) {
      this.keyValue = 6;
    } else if (this.keySeven) {
      this.keyValue = 7;
    } else if (this.keyEight) {
      this.keyValue = 8;
    } else if (this.keyNine) {
      this.keyValue = 9;
    } else {
      return true;
    }

    return false;
  }

  /**
   * Draws the top background image, then in state 0 the time bar; the bar is hidden while the host
   * is animating.
   */
  private void drawBar(Graphics graphics) {
    int barX = (this.game.screenWidth - this.barImage.getWidth()) >> 1;
    int barY = this.game.screenHeight - this.halfBarHeight - this.game.bottomBarHeight;
    barY -= 2;
    if (this.background != null) {
      // The clip is reset because earlier drawing left a small glyph clip.
      graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
      graphics.drawImage(this.background, (this.game.screenWidth - this.background.getWidth()) >> 1, 0, this.anchor);
    }

    if (this.state == 0 && !this.game.animating) {
      // The top strip is drawn at full width as the empty frame.
      graphics.setClip(barX, barY, this.barImage.getWidth(), this.halfBarHeight);
      graphics.drawImage(this.barImage, barX, barY, this.anchor);
      // The lower strip is shifted up into the same slot and clipped to `barWidth`, so only the
      // remaining-time share shows.
      graphics.setClip(barX, barY, this.barWidth, this.halfBarHeight);
      graphics.drawImage(this.barImage, barX, barY - this.halfBarHeight, this.anchor);
    }

  }

  /**
   * Call once per frame before `paint`. It stores the digit keys, advances the clock and blink,
   * and runs the current mode's input and judging. It returns true when no digit was read this
   * frame, and false when one was or when time has just run out.
   */
  public final boolean updateFrame(boolean leftPressed, boolean rightPressed, boolean upPressed, boolean downPressed, boolean firePressed, boolean zeroPressed, boolean onePressed, boolean twoPressed, boolean threePressed, boolean fourPressed, boolean fivePressed, boolean sixPressed, boolean sevenPressed, boolean eightPressed, boolean ninePressed) {
    this.keyZero = zeroPressed;
    this.keyOne = onePressed;
    this.keyTwo = twoPressed;
    this.keyThree = threePressed;
    this.keyFour = fourPressed;
    this.keyFive = fivePressed;
    this.keySix = sixPressed;
    this.keySeven = sevenPressed;
    this.keyEight = eightPressed;
    this.keyNine = ninePressed;
    // Defaults to idle, so the early returns during animations report no input.
    this.inputIdle = true;
    this.frameCounter++;

    // Every 20 calls, one time unit is taken off and the bar width is recomputed.
    if (this.frameCounter >= 20) {
      this.frameCounter = 0;
      ++this.elapsedUnits;
      --this.remainingUnits;
      // For example, 45 of 60 units gives 75 percent of the bar width; integer division truncates,
      // so 59 gives 98.
      int percent = (int)(this.remainingUnits * 100L / this.timeLimit);
      this.barWidth = percent * this.barImage.getWidth() / 100;
    }

    // The blink stays on for 11 frames and off for 6, since it flips only once the timer drops
    // below zero.
    --this.blinkTimer;
    if (this.blinkTimer < 0) {
      this.blinkOn = !this.blinkOn;
      this.blinkTimer = this.blinkOn ? 10 : 5;
    }

    switch (this.state) {
      case 0:
        // The round ends one tick after the counter reaches 0; with a limit of 60, the 61st tick
        // takes it to -1.
        if (this.remainingUnits < 0L) {
          this.remainingUnits = 0L;
          this.setState(4);
          return false;
        }

        switch (this.mode) {
          case 0:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              // The answer is judged 20 frames after the last digit. The frame time is
              // `elapsedUnits` * 20 + `frameCounter`, and each new digit pushes the deadline out.
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
              // A two-digit answer with only one digit typed gets 20 more frames to type the
              // second.
              if (this.targetValue > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              }
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 1:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
              // The extra wait applies when the hidden operand has two digits.
              if (this.targetValue % 2 == 0 && this.operandA > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              } else if (this.operandB > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              }
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              // An even result hides the first operand, an odd one the second
              if (this.targetValue % 2 == 0 ? this.playerInput == this.operandA : this.playerInput == this.operandB) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 2:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              // Mode 2 answers are single keys, so they are judged after only 5 frames.
              this.scheduledUnit = this.elapsedUnits * 20L + this.frameCounter + 5L;
            }

            // Only 1 to 3 are judged, as the column number; other numbers stay in `playerInput`
            // until a later key replaces them.
            if (this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter && this.playerInput > 0 && this.playerInput < 4) {
              if (this.playerInput == 1 && this.colorFirst == this.targetColor) {
                ++this.score;
              }

              if (this.playerInput == 2 && this.colorSecond == this.targetColor) {
                ++this.score;
              }

              if (this.playerInput == 3 && this.colorThird == this.targetColor) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 3:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 4:
            // The sequence is still being shown; the timer is held meanwhile
            if (this.cursor < 0) {
              // During the lead-in, `cursor` counts up from -16, which gives a 16-frame pause
              // before the first highlight.
              ++this.cursor;
              // This cancels this frame's increment, so the clock stands still while the sequence
              // plays.
              --this.frameCounter;
              return this.inputIdle;
            }

            // `paint` advances `cursor` through the sequence, so input is refused until every step
            // has been highlighted.
            if (this.cursor < this.cellCount) {
              --this.frameCounter;
              return this.inputIdle;
            }

            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
            }

            // After a completed sequence, four more frames pass before a new sequence is built.
            if (this.delayTicks > 0) {
              ++this.delayTicks;
              if (this.delayTicks == 5) {
                this.nextQuestion();
              }

              return this.inputIdle;
            }

            if (this.playerInput > -1) {
              // Each digit is judged on the frame it is typed, and `playerInput` is cleared below,
              // so digits are never joined into two-digit numbers here.
              if (this.cells[this.sequenceIndex] == this.playerInput) {
                // This compares references; it works because the placeholder is set from the
                // literal "?", and equal string literals are the same interned object.
                if (this.displayText == "?") {
                  this.displayText = "";
                }

                // Correct digits build a trail such as "4, 7, ", re-centred after each step.
                this.displayText = this.displayText + Integer.toString(this.playerInput) + ", ";
                this.textX = (this.game.screenWidth - this.game.measureText(this.displayText, 0)) >> 1;
                ++this.sequenceIndex;
                if (this.sequenceIndex >= this.cellCount) {
                  ++this.score;
                  // `level` rises after every second completed sequence. For example, score 2
                  // makes the next sequence four steps long, up to the cap of 8.
                  if (this.score % 2 == 0) {
                    ++this.level;
                  }

                  this.delayTicks = 1;
                }
              } else {
                // A wrong digit replays the same sequence from the start.
                this.sequenceIndex = 0;
                ++this.roundCount;
                // This pushes the counter past 20, so the next frame takes one time unit at once
                // as a penalty.
                this.frameCounter += 20;
                this.cursor = -16;
                this.animTicks = 12;
                this.cellCount = this.level;
                this.displayText = "?";
                this.textX = this.game.screenWidth >> 1;
              }

              this.playerInput = -1;
            }
            break;
          case 5:
            if (this.animTicks > 0) {
              // The row slides 2 pixels per frame and stops once it has fully left the left edge.
              this.scrollX[0] -= 2;
              if (this.scrollX[0] <= -this.cellCount * (this.cellSize + 6)) {
                this.animTicks = 0;
                // The row is rotated left by one cell; the set of values is unchanged, so the
                // count is unaffected.
                int first = this.cells[0];

                for (int i = 0; i < this.cellCount - 1; ++i) {
                  this.cells[i] = this.cells[i + 1];
                }

                this.cells[this.cellCount - 1] = first;
              }
            }

            // No input is read while the row is still moving.
            if (this.animTicks > 0) {
              return this.inputIdle;
            }

            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              // `targetValue` was zeroed in `nextQuestion`; the count of cells showing symbol
              // `cursor` is taken only now, at judging time.
              for (int i = 0; i < this.cellCount; ++i) {
                if (this.cells[i] % 8 == this.cursor) {
                  ++this.targetValue;
                }
              }

              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 6:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
              if (this.targetValue > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              }
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 7:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
            }

            // Only choices 1 to 4 are kept; any other number is dropped at once by the else
            // branch.
            if (this.playerInput > 0 && this.playerInput < 5) {
              // On the first frame of a choice, that choice grid is copied into the fourth
              // sequence box, so `paint` can flash it as a preview.
              for (int i = 0; this.delayTicks == 0 && i < 16; ++i) {
                this.cells[48 + i] = this.cells[64 + (this.playerInput - 1 << 4) + i];
              }

              // The preview holds for 26 frames while `delayTicks` runs from 0 to 25, and only
              // then is the choice judged.
              if (this.delayTicks++ < 25) {
                return this.inputIdle;
              }

              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            } else {
              // Anything outside 1 to 4 is cleared, so it never shows as an answer.
              this.playerInput = -1;
            }
            break;
          case 8:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
              if (this.targetValue > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              }
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          case 9:
            this.inputIdle = this.readKeyInput();
            if (!this.inputIdle) {
              this.recordInput();
              this.scheduledUnit = (this.elapsedUnits + 1L) * 20L + this.frameCounter;
              if (this.targetValue > 9 && this.playerInput < 10) {
                this.scheduledUnit += 20L;
              }
            }

            if (this.playerInput > -1 && this.scheduledUnit < this.elapsedUnits * 20L + this.frameCounter) {
              if (this.playerInput == this.targetValue) {
                ++this.score;
              }

              this.playerInput = -1;
              this.nextQuestion();
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    return this.inputIdle;
  }

  /**
   * States 0 to 3 draw the mode's screen, and state 4 draws only the background. Some branches
   * also advance animation state, so a screen's timing follows how often `paint` is called.
   */
  public final void paint(Graphics graphics) {
    switch (this.state) {
      case 0:
      case 1:
      case 2:
      case 3:
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        graphics.setColor(this.game.backgroundColor);
        graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        // While the host animates, the puzzle content is skipped and only the background image is
        // drawn.
        if (!this.game.animating) {
          switch (this.mode) {
            case 0: {
              // The question is rebuilt without the "00" placeholder, and the answer is drawn
              // highlighted right after its measured width.
              this.displayText = Integer.toString(this.operandA) + " " + operators[this.opIndex] + " " + Integer.toString(this.operandB) + " = ";
              this.drawText(graphics, this.displayText, this.textX, this.textY, false);
              int answerX = this.textX + this.measureText(this.displayText);
              if (this.playerInput == -1) {
                this.displayText = this.blinkOn ? "?" : "";
              } else {
                this.displayText = Integer.toString(this.playerInput);
              }

              this.drawText(graphics, this.displayText, answerX, this.textY, true);
              break;
            }
            case 1: {
              // An even result hides the first operand; the full line is measured to centre it
              // even though it is drawn in pieces.
              if (this.targetValue % 2 == 0) {
                if (this.playerInput == -1) {
                  this.answerText = this.blinkOn ? "?" : " ";
                } else {
                  this.answerText = Integer.toString(this.playerInput);
                }

                String first = this.playerInput == -1 ? "?" : this.answerText;
                String withOperator = first + " " + operators[this.opIndex] + " ";
                String withOperand = withOperator + Integer.toString(this.operandB);
                String equation = withOperand + " = " + Integer.toString(this.targetValue);
                this.textX = (this.game.screenWidth - this.measureText(equation)) >> 1;
                this.drawText(graphics, this.answerText, this.textX, this.textY, true);
                // The width of "?" is used to place the rest of the line, so the text does not
                // jump when the blink shows a narrower blank.
                this.answerText = this.playerInput == -1 ? "?" : this.answerText;
                this.displayText = " " + operators[this.opIndex] + " ";
                this.displayText = this.displayText + Integer.toString(this.operandB);
                this.displayText = this.displayText + " = " + Integer.toString(this.targetValue);
                this.drawText(graphics, this.displayText, this.textX + this.measureText(this.answerText), this.textY, false);
                break;
              }

              this.displayText = Integer.toString(this.operandA);
              this.displayText = this.displayText + " " + operators[this.opIndex] + " ";
              this.drawText(graphics, this.displayText, this.textX, this.textY, false);
              if (this.playerInput == -1) {
                this.answerText = this.blinkOn ? "?" : " ";
              } else {
                this.answerText = Integer.toString(this.playerInput);
              }

              String first = Integer.toString(this.operandA) + " ";
              String withOperator = first + " " + operators[this.opIndex] + " ";
              String withAnswer = withOperator + (this.playerInput == -1 ? "?" : this.answerText);
              String equation = withAnswer + " = " + Integer.toString(this.targetValue);
              this.textX = (this.game.screenWidth - this.measureText(equation)) >> 1;
              this.drawText(graphics, this.answerText, this.textX + this.measureText(this.displayText), this.textY, true);
              // The answer is reset to "?" for the same reason, so " = result" keeps its place
              // while the answer blinks.
              this.answerText = this.playerInput == -1 ? "?" : this.answerText;
              this.drawText(graphics, " = " + Integer.toString(this.targetValue), this.textX + this.measureText(this.displayText) + this.measureText(this.answerText), this.textY, false);
              break;
            }
            case 2:
              // Each column is clipped to one third of the image, which is shifted so the variant
              // for that column's colour value shows.
              graphics.setClip(this.column1X, this.rowY, this.cellWidth, this.cellHeight);
              graphics.drawImage(this.columnImage, this.column1X - this.colorOffset(this.colorFirst), this.rowY, this.anchor);
              graphics.setClip(this.column2X, this.rowY, this.cellWidth, this.cellHeight);
              graphics.drawImage(this.columnImage, this.column2X - this.colorOffset(this.colorSecond), this.rowY, this.anchor);
              graphics.setClip(this.column3X, this.rowY, this.cellWidth, this.cellHeight);
              graphics.drawImage(this.columnImage, this.column3X - this.colorOffset(this.colorThird), this.rowY, this.anchor);
              // The label strip holds three groups of three labels. The clip width is the label's
              // width, and the offset is the group start (0, 57 or 114) plus the label's place
              // inside its group (0, 13 or 35).
              graphics.setClip(this.textX, this.textY, cellOffsets[this.targetValue - 1], this.glyphImage.getHeight());
              if (this.targetColor == 16711680) {
                graphics.drawImage(this.glyphImage, this.textX - cellOffsets[3 + this.targetValue - 1], this.textY, this.anchor);
              } else if (this.targetColor == 65280) {
                graphics.drawImage(this.glyphImage, this.textX - cellOffsets[6] - cellOffsets[3 + this.targetValue - 1], this.textY, this.anchor);
              } else if (this.targetColor == 255) {
                graphics.drawImage(this.glyphImage, this.textX - cellOffsets[7] - cellOffsets[3 + this.targetValue - 1], this.textY, this.anchor);
              }
              break;
            case 3: {
              // The grid pitch is cell size + 4. For example, size 20 on a 128-pixel screen gives
              // a 72-pixel grid starting at 28.
              int gridLeft = (this.game.screenWidth - 3 * (this.cellSize + 4)) >> 1;
              int gridTop = (this.game.screenHeight - 3 * (this.cellSize + 4) - (this.margin << 1)) >> 1;

              for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 3; row++) {
                  int x = gridLeft + row * (this.cellSize + 4);
                  int y = gridTop + col * (this.cellSize + 4);
                  graphics.setClip(x, y, this.cellSize, this.cellSize);

                  // A value divided by 8 picks the symbol sheet, and the value modulo 8 picks the
                  // frame row; other values fall back to the number as text.
                  switch (this.cells[col * 3 + row] / 8) {
                    case 0:
                      graphics.drawImage(this.symbolImage1, x, y - this.cellSize * (this.cells[col * 3 + row] % 8), this.anchor);
                      break;
                    case 1:
                      graphics.drawImage(this.symbolImage2, x, y - this.cellSize * (this.cells[col * 3 + row] % 8), this.anchor);
                      break;
                    case 2:
                      graphics.drawImage(this.symbolImage3, x, y - this.cellSize * (this.cells[col * 3 + row] % 8), this.anchor);
                      break;
                    default:
                      graphics.drawString(Integer.toString(this.cells[col * 3 + row]), x, y, this.anchor);
                  }

                  // This fires only for cells with both indices above 0, so it draws the two inner
                  // horizontal and two inner vertical lines, each of them twice.
                  if (row > 0 && col > 0) {
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphics.setColor(this.game.textColor);
                    graphics.fillRect(gridLeft - 2, y - 2, (this.cellSize + 4) * 3, 1);
                    graphics.fillRect(x - 2, gridTop - 2, 1, (this.cellSize + 4) * 3);
                  }
                }
              }

              if (this.playerInput == -1) {
                this.answerText = this.blinkOn ? "?" : "";
              } else {
                this.answerText = Integer.toString(this.playerInput);
              }

              this.labelY = gridTop + 3 * (this.cellSize + 4) + (this.margin >> 1);
              int answerX = (this.game.screenWidth - this.game.measureText(this.answerText, -1)) >> 1;
              // The answer is raised 4 pixels on screens 130 pixels tall or less.
              this.game.drawTextPlain(graphics, this.answerText, answerX, this.labelY - (this.game.screenHeight <= 130 ? 4 : 0), -1, 0, 1, 0);
              break;
            }
            case 4: {
              // Centres three icons with two gaps between them.
              int gridLeft = (this.game.screenWidth - 3 * (this.iconWidth + this.iconGap) + this.iconGap) >> 1;
              int gridTop = (this.game.screenHeight - 3 * (this.iconHeight + this.iconGap) - (this.margin << 1)) >> 1;

              for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 3; ++col) {
                  // Grid position k (0 to 8) shows frame k of the sheet, so sequence value v
                  // lights position v - 1.
                  graphics.setClip(gridLeft + col * (this.iconWidth + this.iconGap), gridTop + row * (this.iconHeight + this.iconGap), this.iconWidth, this.iconHeight);
                  graphics.drawImage(this.iconSheet, gridLeft + col * (this.iconWidth + this.iconGap), gridTop + row * (this.iconHeight + this.iconGap) - this.iconHeight * (row * 3 + col), this.anchor);
                }
              }

              // This highlights the current step. For example, value 5 gives row 1, column 1, the
              // centre. After 12 paints the cursor moves on, and after the last step `cursor`
              // equals `cellCount`, which releases input in `updateFrame`.
              if (this.animTicks > 0 && this.cursor >= 0) {
                int row = (this.cells[this.cursor] - 1) / 3;
                int col = (this.cells[this.cursor] - 1) % 3;
                graphics.setClip(gridLeft + col * (this.iconWidth + this.iconGap), gridTop + row * (this.iconHeight + this.iconGap), this.iconWidth, this.iconHeight);
                graphics.drawImage(this.iconHighlight, gridLeft + col * (this.iconWidth + this.iconGap), gridTop + row * (this.iconHeight + this.iconGap) - this.iconHeight * (this.cells[this.cursor] - 1), this.anchor);
                --this.animTicks;
                if (this.animTicks <= 0) {
                  ++this.cursor;
                  if (this.cursor < this.cellCount) {
                    this.animTicks = 12;
                  }
                }
              }

              // Until a correct digit is added, the trail shows a blinking "?" placeholder.
              if (this.displayText == "" || this.displayText == "?") {
                this.displayText = this.blinkOn ? "?" : "";
              }

              this.labelY = gridTop + 3 * (this.iconHeight + this.iconGap);
              int textLeft = (this.game.screenWidth - this.game.measureText(this.displayText, -1)) >> 1;
              this.game.drawTextPlain(graphics, this.displayText, textLeft, this.labelY, -1, 0, 1, 0);
              break;
            }
            case 5: {
              int rowTop = this.topY;

              for (int i = 0; i < this.cellCount; ++i) {
                // Cells sit at a pitch of `cellSize` + 6 from the scroll offset, and the frame is
                // chosen by value modulo 8.
                graphics.setClip(this.scrollX[0] + i * (this.cellSize + 6), this.topY, this.cellSize, this.cellSize);
                graphics.drawImage(this.symbolImage1, this.scrollX[0] + i * (this.cellSize + 6), this.topY - this.cellSize * (this.cells[i] % 8), this.anchor);
              }

              graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
              graphics.setColor(this.game.scrollColor);
              graphics.fillRect(this.cellSize >> 2, this.topY - 6, this.game.screenWidth - (this.cellSize >> 1), 1);
              graphics.fillRect(this.cellSize >> 2, this.topY + this.cellSize + 6, this.game.screenWidth - (this.cellSize >> 1), 1);
              // The question line, "symbol - answer", appears only once the row has stopped.
              if (this.animTicks <= 0) {
                if (this.playerInput == -1) {
                  this.answerText = this.blinkOn || this.animTicks > 0 ? " ?" : "";
                } else {
                  this.answerText = " " + Integer.toString(this.playerInput);
                }

                this.labelY = rowTop + this.cellSize + 6 + this.cellSize;
                // The symbol and text are centred as if the text were " - ?", so the line does not
                // move as the answer changes.
                int symbolX = (this.game.screenWidth - this.cellSize - this.game.measureText(" - ?", -1)) >> 1;
                graphics.setClip(symbolX, this.labelY, this.cellSize, this.cellSize);
                graphics.drawImage(this.symbolImage1, symbolX, this.labelY - this.cellSize * this.cursor, this.anchor);
                this.labelY = rowTop + this.cellSize + 6 + this.cellSize + ((this.cellSize - this.margin) >> 1);
                int textLeft = symbolX + (this.cellSize + this.game.measureText(" ", -1));
                this.game.drawTextPlain(graphics, " - " + this.answerText, textLeft, this.labelY, -1, 0, 1, 0);
              }
              break;
            }
            case 6: {
              // Cells with state 0 stay empty; state 1 or 2 selects the first or second frame of
              // the block sheet.
              for (int i = 0; i < this.cellTotal; ++i) {
                if (this.cellState[i] > 0) {
                  graphics.setClip(this.cellX[i], this.cellY[i], this.cellSize, this.cellSize);
                  graphics.drawImage(this.cellImage, this.cellX[i], this.cellY[i] - (this.cellState[i] - 1) * this.cellSize, this.anchor);
                }
              }

              if (this.playerInput == -1) {
                this.answerText = this.blinkOn ? "?" : "";
              } else {
                this.answerText = Integer.toString(this.playerInput);
              }

              int answerX = (this.game.screenWidth - this.game.measureText(this.answerText, -1)) >> 1;
              this.game.drawTextPlain(graphics, this.answerText, answerX, this.labelY, -1, 0, 1, 0);
              break;
            }
            case 7:
              for (int box = 0; box < this.cellCount; ++box) {
                // Box x positions follow the layout gaps, and the clip is one pixel larger so the
                // right and bottom outline shows.
                int boxX = this.gap + (this.gap + this.cellPixels) * box;
                graphics.setClip(boxX, this.topY, this.cellPixels + 1, this.cellPixels + 1);

                for (int dot = 0; dot < 16 && box < this.cellCount; ++dot) {
                  int dotX = boxX + dot % 4 * this.dotSize;
                  int dotY = this.topY + (dot / 4) * this.dotSize;
                  graphics.setColor(this.game.shadowColor);
                  graphics.drawRect(dotX, dotY, this.dotSize, this.dotSize);
                  // The first three sequence boxes always show their dots; the fourth shows the
                  // copied choice only while the blink is on and a choice 1 to 4 is pending.
                  if (this.cells[(box << 4) + dot] > 0 && (box < this.cellCount - 1 || box == this.cellCount - 1 && this.blinkOn && this.playerInput > 0 && this.playerInput < 5)) {
                    graphics.setColor(0);
                    graphics.fillRect(dotX, dotY, this.dotSize, this.dotSize);
                  }
                }

                graphics.setColor(this.game.borderColor);
                graphics.drawRect(boxX, this.topY, this.cellPixels, this.cellPixels);
              }

              // With no choice made, a blinking "?" sits over the fourth box.
              if (this.playerInput == -1) {
                if (this.blinkOn) {
                  this.drawText(graphics, this.displayText, this.textX, this.textY, false);
                }
              }

              for (int box = 0; box < this.cellCount; ++box) {
                int boxX = this.gap + (this.gap + this.cellPixels) * box;
                graphics.setClip(boxX, this.bottomY, this.cellPixels + 1, this.cellPixels + 1);

                for (int dot = 0; dot < 16; ++dot) {
                  int dotX = boxX + dot % 4 * this.dotSize;
                  int dotY = this.bottomY + (dot / 4) * this.dotSize;
                  graphics.setColor(this.game.shadowColor);
                  graphics.drawRect(dotX, dotY, this.dotSize, this.dotSize);
                  // The answer grids start at index 64, and each is labelled 1 to 4 below.
                  if (this.cells[64 + (box << 4) + dot] > 0) {
                    graphics.setColor(0);
                    graphics.fillRect(dotX, dotY, this.dotSize, this.dotSize);
                  }
                }

                graphics.setColor(this.game.borderColor);
                graphics.drawRect(boxX, this.bottomY, this.cellPixels, this.cellPixels);
                this.game.drawTextPlain(graphics, Integer.toString(box + 1), boxX + (this.cellPixels - this.game.measureText(Integer.toString(box + 1), 1) >> 1), this.bottomY + (this.cellPixels + 2), 1, 16, 0, 0);
              }
              break;
            case 8: {
              this.drawText(graphics, this.displayText, this.textX, this.textY, false);
              // The answer sits two text heights below the series.
              int lineOffset = this.textHeight << 1;
              if (this.playerInput == -1) {
                this.drawText(graphics, this.blinkOn ? "?" : " ", (this.game.screenWidth - this.measureText("?")) >> 1, this.textY + lineOffset, true);
                break;
              }

              this.drawText(graphics, Integer.toString(this.playerInput), (this.game.screenWidth - this.measureText(Integer.toString(this.playerInput))) >> 1, this.textY + lineOffset, true);
              break;
            }
            case 9: {
              graphics.setClip(this.gridX, this.gridY, this.firstWidth, this.firstHeight);
              // Each tile shows frame (value - 1) of its sheet: `tier` for the first tile, then
              // `valueA` and `valueB` for the inner ones.
              graphics.drawImage(this.tileImage1, this.gridX, this.gridY - (this.tier - 1) * this.firstHeight, this.anchor);
              graphics.setClip(this.gridX + this.offsetX, this.gridY + this.offsetY, this.secondWidth, this.secondHeight);
              graphics.drawImage(this.tileImage2, this.gridX + this.offsetX, this.gridY + this.offsetY - (this.valueA - 1) * this.secondHeight, this.anchor);
              graphics.setClip(this.gridX + this.offsetX2, this.gridY + this.offsetY2, this.thirdWidth, this.thirdHeight);
              graphics.drawImage(this.tileImage3, this.gridX + this.offsetX2, this.gridY + this.offsetY2 - (this.valueB - 1) * this.thirdHeight, this.anchor);
              if (this.playerInput == -1) {
                this.answerText = this.blinkOn ? "?" : "";
              } else {
                this.answerText = Integer.toString(this.playerInput);
              }

              // The answer goes one margin below the third tile.
              int answerY = this.gridY + this.offsetY2 + this.thirdHeight + this.margin;
              int answerX = (this.game.screenWidth - this.game.measureText(this.answerText, -1)) >> 1;
              this.game.drawTextPlain(graphics, this.answerText, answerX, answerY, -1, 0, 1, 0);
              break;
            }
            default:
              break;
          }
        }

        this.drawBar(graphics);
        return;
      // The end-of-round screen: `drawBar` draws only the background image here, since the bar
      // needs state 0.
      case 4:
        graphics.setColor(this.game.backgroundColor);
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.drawBar(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * Clears every mode array and image except the bar, so the next layout starts from nothing.
   */
  private void releaseImages() {
    this.cells = null;
    this.scrollX = null;
    this.cellX = null;
    this.cellY = null;
    this.cellState = null;
    this.background = null;
    this.glyphImage = null;
    this.highlightImage = null;
    this.cellImage = null;
    this.symbolImage1 = null;
    this.symbolImage2 = null;
    this.symbolImage3 = null;
    this.columnImage = null;
    this.tileImage1 = null;
    this.tileImage2 = null;
    this.tileImage3 = null;
    this.iconSheet = null;
    this.iconHighlight = null;
    // Asks the runtime to collect before the caller stores the new images.
    Runtime runtime = Runtime.getRuntime();
    runtime.gc();
  }

  /**
   * Builds a new question for the current mode and sets `targetValue`, the value a typed answer is
   * compared with.
   */
  public final void nextQuestion() {
    this.delayTicks = 0;
    this.blinkOn = true;
    this.blinkTimer = 10;
    ++this.roundCount;
    switch (this.mode) {
      case 0:
      case 1: {
        this.opIndex = this.game.nextRandom(4);
        switch (this.opIndex) {
          case 0:
            // Addition: a sum from 1 upward is split into two positive parts.
            this.targetValue = 1 + this.game.nextRandom(99);
            this.operandA = 1 + this.game.nextRandom(this.targetValue - 1);
            this.operandB = this.targetValue - this.operandA;
            break;
          case 1:
            // Subtraction: the second operand is drawn below the first, so the result is not
            // negative.
            this.operandA = 1 + this.game.nextRandom(99);
            this.operandB = this.game.nextRandom(this.operandA);
            this.targetValue = this.operandA - this.operandB;
            break;
          case 2:
            // Multiplication: the product is rounded down to a multiple of the first factor. For
            // example, 47 with factor 5 gives 9, and the product becomes 45.
            this.targetValue = 1 + this.game.nextRandom(99);
            this.operandA = 1 + this.game.nextRandom(9);
            this.operandB = this.targetValue / this.operandA;
            this.targetValue = this.operandA * this.operandB;
            break;
          case 3:
            // Division: the dividend is rounded down to a multiple of the divisor so it divides
            // exactly. For example, 47 and 5 give quotient 9, shown as "45 : 5".
            this.operandA = 1 + this.game.nextRandom(99);
            this.operandB = 1 + this.game.nextRandom(9);
            this.targetValue = this.operandA / this.operandB;
            this.operandA = this.targetValue * this.operandB;
            break;
          default:
            break;
        }

        if (this.mode == 0) {
          // The "00" reserves room for a two-digit answer, so the centred line does not shift
          // while typing.
          this.displayText = Integer.toString(this.operandA) + " " + operators[this.opIndex] + " " + Integer.toString(this.operandB) + " = 00";
          this.textX = (this.game.screenWidth - this.measureText(this.displayText)) >> 1;
          return;
        }

        // Only `textX` is set here; `paint` rebuilds the strings every frame.
        if (this.targetValue % 2 == 0) {
          if (this.playerInput == -1) {
            this.answerText = this.blinkOn ? "?" : " ";
          } else {
            this.answerText = Integer.toString(this.playerInput);
          }

          String first = this.playerInput == -1 ? "?" : this.answerText;
          String withOperator = first + " " + operators[this.opIndex] + " ";
          String withOperand = withOperator + Integer.toString(this.operandB);
          String equation = withOperand + " = " + Integer.toString(this.targetValue);
          this.textX = (this.game.screenWidth - this.measureText(equation)) >> 1;
          return;
        }

        if (this.playerInput == -1) {
          this.answerText = this.blinkOn ? "?" : " ";
        } else {
          this.answerText = Integer.toString(this.playerInput);
        }

        String first = Integer.toString(this.operandA) + " ";
        String withOperator = first + " " + operators[this.opIndex] + " ";
        String withAnswer = withOperator + (this.playerInput == -1 ? "?" : this.answerText);
        String equation = withAnswer + " = " + Integer.toString(this.targetValue);
        this.textX = (this.game.screenWidth - this.measureText(equation)) >> 1;
        return;
      }
      case 2: {
        // Picks one of three single-channel values by shifting 255 by 0, 8 or 16 bits.
        this.colorFirst = 255 << (this.game.nextRandom(3) << 3);
        this.colorSecond = this.colorFirst == 16711680 ? 255 << (this.game.nextRandom(2) << 3) : 0;
        if (this.colorSecond == 0) {
          this.colorSecond = this.colorFirst == 255 ? 255 << (1 + this.game.nextRandom(2) << 3) : 255 << (this.game.nextRandom(2) << 4);
        }

        // `colorSecond` is always a different channel from `colorFirst`, so XOR with all 24 bits
        // set leaves the third. The three columns therefore hold all three values in some order.
        this.colorThird = (this.colorFirst | this.colorSecond) ^ 16777215;
        int previousTarget = this.targetValue;

        // The label's column is redrawn until it differs from the last round's.
        while (previousTarget == this.targetValue) {
          this.targetValue = 1 + this.game.nextRandom(3);
        }

        // The colour to find is drawn on its own, independent of which column the label sits over.
        this.targetColor = 255 << (this.game.nextRandom(3) << 3);
        if (this.targetValue == 1) {
          // The label is centred over its column. For example, column width 30 and label width 13
          // give an inset of 8.
          this.textX = this.column1X + (this.cellWidth - cellOffsets[this.targetValue - 1] >> 1);
        }

        if (this.targetValue == 2) {
          this.textX = this.column2X + (this.cellWidth - cellOffsets[this.targetValue - 1] >> 1);
        }

        if (this.targetValue == 3) {
          this.textX = this.column3X + (this.cellWidth - cellOffsets[this.targetValue - 1] >> 1);
        }
        break;
      }
      case 3: {
        int filled = 0;

        while (filled < this.cells.length) {
          // Fills the nine cells with values drawn one by one; values of 0 or below are discarded
          // and redrawn.
          this.cells[filled] = this.game.nextRandom(9);

          // A value equal to an earlier cell (from index 1 up) is marked -1 so it is redrawn.
          for (int i = filled - 1; i > 0; --i) {
            if (this.cells[i] == this.cells[filled]) {
              this.cells[filled] = -1;
              break;
            }
          }

          if (this.cells[filled] > 0) {
            ++filled;
          }
        }

        // This sets how many copies to plant. For example, a draw of 7 gives 3; draws giving 0
        // become 1.
        this.targetValue = this.game.nextRandom(10) >> 1;
        if (this.targetValue == 0) {
          this.targetValue = 1;
        }

        // Copies a random cell's value into another random cell; if that cell already holds it,
        // `++copies` cancels the decrement and it retries.
        for (int copies = this.targetValue; copies > 0; --copies) {
          int value = this.cells[this.game.nextRandom(9)];
          int target = this.game.nextRandom(9);
          if (this.cells[target] != value) {
            this.cells[target] = value;
          } else {
            ++copies;
          }
        }

        int[] saved = new int[this.cells.length];

        for (int i = 0; i < this.cells.length; ++i) {
          // Values of 8 or more are replaced by a fresh `nextRandom(8)` draw.
          if (this.cells[i] >= 8) {
            this.cells[i] = this.game.nextRandom(8);
          }

          saved[i] = this.cells[i];
        }

        // Counts disjoint equal pairs greedily, marking matched cells -1. For example, values 2,
        // 2, 2, 5, 5 give 2 pairs, with one 2 left unmatched.
        int pairs = 0;

        for (int i = 0; i < this.cells.length; ++i) {
          int other = 0;

          while (other < this.cells.length) {
            if (this.cells[other] == this.cells[i] && other != i && this.cells[other] >= 0) {
              ++pairs;
              this.cells[i] = -1;
              this.cells[other] = -1;
              break;
            }

            ++other;
          }
        }

        // The pairing marks destroyed the values, so the snapshot is restored for drawing.
        for (int i = 0; i < this.cells.length; ++i) {
          this.cells[i] = saved[i];
        }

        this.targetValue = pairs;
        break;
      }
      case 4:
        // The cap keeps the sequence within the eight-entry array.
        this.level = this.level > 8 ? 8 : this.level;
        this.cellCount = this.level;
        this.displayText = "";

        for (int i = 0; i < this.cellCount; ++i) {
          this.cells[i] = 1 + this.game.nextRandom(9);
          if (i > 0 && this.cells[i] == this.cells[i - 1]) {
            // Redraws a step equal to the one before it, so no value repeats back to back.
            --i;
          }
        }

        // Starts the 16-frame lead-in, then 12 paints per highlighted step.
        this.cursor = -16;
        this.animTicks = 12;
        this.sequenceIndex = 0;
        this.textX = this.game.screenWidth >> 1;
        return;
      case 5:
        for (int i = 0; i < this.cellCount; ++i) {
          // Each cell gets a symbol from 0 to 7 by taking the draw modulo 8.
          this.cells[i] = this.game.nextRandom(100) % 8;
        }

        // The row starts just beyond the right edge.
        this.scrollX[0] = this.game.screenWidth + 6;

        // The symbol to count is redrawn until it differs from the one asked last time.
        do {
          this.cursor = this.game.nextRandom(8);
        } while(this.cursor == this.lastValue);

        // A positive `animTicks` makes `updateFrame` scroll the row and hold input back.
        this.animTicks = 1;
        this.targetValue = 0;
        this.lastValue = this.cursor;
        break;
      case 6: {
        // All geometry uses a third of the block size, s. Columns step 2s right, layers 2s down,
        // and each depth step shifts s left and s down.
        int startX = (this.columns * (this.cellSize / 3)) >> 1;
        int[] edgeCells = new int[this.cellX.length];
        int edgeCount = 0;
        int index = 0;
        for (int depth = 0; depth < this.gridRows; ++depth) {
          for (int layer = this.layers; layer > 0; --layer) {
            for (int column = 0; column < this.columns; ++column) {
              // For example, with size 16 (s = 5) and 7 columns, `startX` is 17; column 2 at depth
              // 1 lands at x = 17 + 20 - 5 = 32.
              this.cellX[index] = startX + column * ((this.cellSize / 3) << 1) - depth * (this.cellSize / 3);
              this.cellY[index] = layer * ((this.cellSize / 3) << 1) + depth * (this.cellSize / 3);
              this.cellState[index] = 0;
              // An edge cell is in the last column, the first layer or the last depth; only edge
              // cells are ever filled below.
              if (column == this.columns - 1 || layer == 1 || depth == this.gridRows - 1) {
                edgeCells[edgeCount] = index;
                ++edgeCount;
              }

              ++index;
            }
          }
        }

        // A walk of 5 or more steps starts at a random cell in a random direction.
        this.targetValue = 5 + this.game.nextRandom(16);
        int direction = this.game.nextRandom(6);
        int position = this.game.nextRandom(this.cellTotal);
        int shade = 1;

        for (int placed = 0; placed < this.targetValue; ++placed) {
          int previous = position;
          // Index steps: ±`columns` changes layer, ±`columns` * `layers` changes depth, and ±1
          // changes column.
          switch (direction) {
            case 0:
              position += this.columns;
              break;
            case 1:
              position -= this.columns;
              break;
            case 2:
              position += this.columns * this.layers;
              break;
            case 3:
              position -= this.columns * this.layers;
              break;
            case 4:
              ++position;
              break;
            case 5:
              --position;
              break;
            default:
              break;
          }

          // Off-grid or already filled cells turn the walk and retry from the previous cell; such
          // a step still counts toward the loop, so fewer blocks than planned may be placed.
          if (position < 0 || position >= this.cellTotal) {
            ++direction;
            position = previous;
          } else if (this.cellState[position] > 0) {
            ++direction;
            position = previous;
          } else {
            int found = 0;

            // The value 3 marks an edge cell, which may be filled.
            for (int i = 0; i < edgeCount; ++i) {
              if (position == edgeCells[i]) {
                found = 3;
                break;
              }
            }

            if (found != 3) {
              // A block may not sit above an already placed one
              for (int below = position + this.columns * this.layers; below < this.cellState.length; below += this.columns * this.layers) {
                if (this.cellState[below] > 0) {
                  found = 0;
                  ++direction;
                  position = previous;
                  break;
                }
              }
            }

            // Blocks are placed only on edge cells, alternating the two shades; a non-edge step
            // repeats the iteration, with the walk moved on.
            if (found > 1) {
              direction = this.game.nextRandom(6);
              this.cellState[position] = shade;
              shade = shade == 1 ? 2 : 1;
            } else {
              --placed;
            }
          }

          // Direction wraps from 6 back to 0.
          if (direction > 5) {
            direction = 0;
          }
        }

        // Finds the bounding box of the placed blocks to centre the figure on screen.
        int visible = 0;
        int minX = this.game.screenWidth;
        int maxX = -1;
        int minY = this.game.screenHeight;
        int maxY = -1;

        for (int i = 0; i < this.cellTotal; ++i) {
          if (this.cellState[i] > 0) {
            ++visible;
            if (this.cellX[i] < minX) {
              minX = this.cellX[i];
            }

            if (this.cellX[i] > maxX) {
              maxX = this.cellX[i];
            }

            if (this.cellY[i] < minY) {
              minY = this.cellY[i];
            }

            if (this.cellY[i] > maxY) {
              maxY = this.cellY[i];
            }
          }
        }

        // Each shift moves the box's centre, measured with width s, onto the screen centre; all
        // blocks are then raised by the bottom bar height.
        int halfWidth = ((maxX + this.cellSize / 3) - minX) >> 1;
        int offsetFromCenterX = minX - (this.game.screenWidth >> 1);
        int shiftX = offsetFromCenterX + halfWidth;
        int halfHeight = ((maxY + this.cellSize / 3) - minY) >> 1;
        int offsetFromCenterY = minY - (this.game.screenHeight >> 1);
        int shiftY = offsetFromCenterY + halfHeight;

        for (int i = 0; i < this.cellTotal; ++i) {
          this.cellX[i] -= shiftX;
          this.cellY[i] -= shiftY;
          this.cellY[i] -= this.game.bottomBarHeight;
        }

        // The answer is the recounted number of placed blocks, not the planned walk length.
        this.targetValue = visible;
        break;
      }
      case 7: {
        // Border cells of a 4x4 grid in clockwise order
        int[] ring = new int[]{0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4};
        // The 0-based index of the choice grid that will receive the true fourth pattern.
        this.targetValue = this.game.nextRandom(100) % 4;

        for (int i = 0; i < this.cells.length; ++i) {
          this.cells[i] = 0;
        }

        switch (this.game.nextRandom(3)) {
          case 0: {
            // Pattern 0: one dot steps around the border ring. For example, start 10 and step 2
            // give ring cells 8, 0, 2 and 7 in the four boxes.
            int step = 1 + this.game.nextRandom(3);
            int pos = this.game.nextRandom(ring.length);
            if (this.game.nextRandom(100) % 3 == 0) {
              step = -step;
            }

            for (int i = 0; i < 4; ++i) {
              this.cells[16 * i + ring[pos]] = 1;
              pos += step;
              if (pos >= ring.length) {
                pos -= ring.length;
              }

              if (pos < 0) {
                pos = ring.length + pos;
              }
            }

            // Each choice grid gets one random dot as a decoy, at offsets 0, 16, 32 and 48 after
            // 64.
            this.cells[64 + this.game.nextRandom(16)] = 1;
            this.cells[64 + this.game.nextRandom(16) + 16] = 1;
            this.cells[64 + this.game.nextRandom(16) + 32] = 1;
            this.cells[64 + this.game.nextRandom(16) + 48] = 1;
            break;
          }
          case 1: {
            // Pattern 1: one dot steps across all 16 cells, wrapping at the end. For example,
            // start 14 and step 3 give 14, 1, 4 and 7.
            int pos = this.game.nextRandom(16);
            int step = 1 + this.game.nextRandom(4);
            if (this.game.nextRandom(100) % 3 == 0) {
              step = -step;
            }

            for (int i = 0; i < 4; ++i) {
              this.cells[16 * i + pos] = 1;
              pos += step;
              if (pos >= 16) {
                pos -= 16;
              }

              if (pos < 0) {
                pos = 16 + pos;
              }
            }

            this.cells[64 + this.game.nextRandom(16)] = 1;
            this.cells[64 + this.game.nextRandom(16) + 16] = 1;
            this.cells[64 + this.game.nextRandom(16) + 32] = 1;
            this.cells[64 + this.game.nextRandom(16) + 48] = 1;
            break;
          }
          case 2: {
            // Pattern 2: two neighbouring ring cells move together by the step.
            int step = 1 + this.game.nextRandom(3);
            int pos = this.game.nextRandom(ring.length);
            if (this.game.nextRandom(100) % 3 == 0) {
              step = -step;
            }

            for (int i = 0; i < 4; ++i) {
              this.cells[16 * i + ring[pos]] = 1;
              int next = pos + 1;
              if (next >= ring.length) {
                next -= ring.length;
              }

              if (next < 0) {
                next = ring.length + next;
              }

              this.cells[16 * i + ring[next]] = 1;
              pos += step;
              if (pos >= ring.length) {
                pos -= ring.length;
              }

              if (pos < 0) {
                pos = ring.length + pos;
              }
            }

            // Decoys for pattern 2 are neighbouring ring pairs, so they look like real answers.
            for (int i = 0; i < 4; ++i) {
              int start = this.game.nextRandom(ring.length);
              int next = start + 1;
              if (next >= ring.length) {
                next -= ring.length;
              }

              if (next < 0) {
                next = ring.length + next;
              }

              this.cells[16 * i + 64 + ring[start]] = 1;
              this.cells[16 * i + 64 + ring[next]] = 1;
            }
            break;
          }
          default:
            break;
        }

        // The true fourth box is copied into the chosen answer grid.
        for (int i = 0; i < 16; ++i) {
          this.cells[64 + 16 * this.targetValue + i] = this.cells[48 + i];
        }

        // Made 1-based to match keys 1 to 4.
        ++this.targetValue;
        int same = 0;

        // Neighbouring choices are compared; when the target is the later of an identical pair, it
        // moves to the earlier one, which holds the same pattern. For example, target 3 with grids
        // 2 and 3 equal becomes 2.
        for (int choiceIndex = 0; choiceIndex < 3; ++choiceIndex) {
          for (int i = 0; i < 16; ++i) {
            if (this.cells[64 + choiceIndex * 16 + i] == this.cells[64 + (choiceIndex + 1) * 16 + i]) {
              ++same;
            }
          }

          if (same == 16) {
            this.targetValue = this.targetValue == choiceIndex + 2 ? choiceIndex + 1 : this.targetValue;

            // The later grid is then changed: each set dot this scan meets is cleared and the next
            // cell, wrapping past 15 to 0, is set.
            for (int i = 0; i < 16; ++i) {
              if (this.cells[64 + (choiceIndex + 1) * 16 + i] > 0) {
                this.cells[64 + (choiceIndex + 1) * 16 + i] = 0;
                ++i;
                if (i >= 16) {
                  i = 0;
                }

                this.cells[64 + (choiceIndex + 1) * 16 + i] = 1;
              }
            }
          }

          same = 0;
        }

        int sameSkip = 0;

        // The same check for choices two apart: 1 with 3, and 2 with 4.
        for (int choiceIndex = 0; choiceIndex < 2; ++choiceIndex) {
          for (int i = 0; i < 16; ++i) {
            if (this.cells[64 + choiceIndex * 16 + i] == this.cells[64 + (choiceIndex + 2) * 16 + i]) {
              ++sameSkip;
            }
          }

          if (sameSkip == 16) {
            this.targetValue = this.targetValue == choiceIndex + 3 ? choiceIndex + 1 : this.targetValue;

            for (int i = 0; i < 16; ++i) {
              if (this.cells[64 + (choiceIndex + 2) * 16 + i] > 0) {
                this.cells[64 + (choiceIndex + 2) * 16 + i] = 0;
                ++i;
                if (i >= 16) {
                  i = 0;
                }

                this.cells[64 + (choiceIndex + 2) * 16 + i] = 1;
              }
            }
          }

          sameSkip = 0;
        }

        // The same check for the first and last choices.
        int sameEnds = 0;

        for (int i = 0; i < 16; ++i) {
          if (this.cells[64 + i] == this.cells[112 + i]) {
            ++sameEnds;
          }
        }

        if (sameEnds == 16) {
          this.targetValue = this.targetValue == 4 ? 1 : this.targetValue;

          for (int i = 0; i < 16; ++i) {
            if (this.cells[112 + i] > 0) {
              this.cells[112 + i] = 0;
              ++i;
              if (i >= 16) {
                i = 0;
              }

              this.cells[112 + i] = 1;
            }
          }
        }

        // The "?" is centred over the fourth sequence box.
        this.displayText = "?";
        this.textX = this.gap + (this.gap + this.cellPixels) * (this.cellCount - 1) + (this.cellPixels - this.measureText(this.displayText) >> 1) + this.nudgeX;
        this.textY = this.topY + (this.cellPixels - this.textHeight >> 1) + this.nudgeY;
        return;
      }
      case 8:
        // `choice` is bumped by one when it repeats `lastValue`, and values above 6 wrap to 0.
        this.choice = this.game.nextRandom(8);
        if (this.choice == this.lastValue) {
          ++this.choice;
        }

        if (this.choice > 6) {
          this.choice = 0;
        }

        this.lastValue = this.choice;
        // Picks one of seven series rules; the fifth term is the answer, and the first four are
        // shown.
        switch (this.game.nextRandom(7)) {
          case 0:
            // Multiples. For example, 3 gives 3, 6, 9, 12, 15.
            this.cells[0] = 1 + this.game.nextRandom(5);

            for (int i = 1; i < this.cellCount; ++i) {
              this.cells[i] = this.cells[0] * (i + 1);
            }
            break;
          case 1: {
            // Falling squares. For example, base 3 gives 49, 36, 25, 16, 9.
            int base = 1 + this.game.nextRandom(7);
            int offset = this.cellCount - 1;

            for (int i = 0; offset > -1; --offset) {
              this.cells[i] = base + offset;
              this.cells[i] *= this.cells[i];
              ++i;
            }
            break;
          }
          case 2: {
            // For example, base 2 (doubled to 4) gives 4, 12, 20, 28, 36.
            int base = 1 + this.game.nextRandom(5);
            int doubled = base << 1;

            for (int i = 0; i < this.cellCount; ++i) {
              this.cells[i] = doubled + 2 * (doubled * i);
            }
            break;
          }
          case 3: {
            // The same as the previous rule plus one. For example, 5, 13, 21, 29, 37.
            int base = 1 + this.game.nextRandom(5);
            int doubled = base << 1;

            for (int i = 0; i < this.cellCount; ++i) {
              this.cells[i] = doubled + 2 * (doubled * i) + 1;
            }
            break;
          }
          case 4: {
            // An arithmetic series with a start below 16 and a step from 1 up.
            int start = this.game.nextRandom(16);
            int step = 1 + this.game.nextRandom(9);

            for (int i = 0; i < this.cellCount; ++i) {
              this.cells[i] = start + i * step;
            }
            break;
          }
          case 5: {
            int factor = 1 + this.game.nextRandom(6);
            int step = 1 + this.game.nextRandom(4);
            this.cells[0] = factor;

            for (int i = 1; i < this.cellCount; ++i) {
              // The inner loop leaves `step` * i, so a term is `step` * i * `factor` and the first
              // is `factor`. For example, factor 2 and step 3 give 2, 6, 12, 18, 24.
              for (int j = 0; j < i; ++j) {
                this.cells[i] = step * (j + 1);
              }

              this.cells[i] *= factor;
            }
            break;
          }
          case 6:
            // Each term after the second is the sum of the two before it. For example, 3, 4, 7,
            // 11, 18.
            this.cells[0] = this.game.nextRandom(18);
            this.cells[1] = 1 + this.game.nextRandom(20);

            for (int i = 2; i < this.cellCount; ++i) {
              this.cells[i] = this.cells[i - 1] + this.cells[i - 2];
            }
            break;
          default:
            break;
        }

        this.targetValue = this.cells[this.cellCount - 1];
        this.displayText = "";

        // Only the first four terms are shown, each followed by a space.
        for (int i = 0; i < this.cellCount - 1; ++i) {
          this.displayText = this.displayText + Integer.toString(this.cells[i]) + " ";
        }

        this.textX = (this.game.screenWidth - this.measureText(this.displayText)) >> 1;
        this.textY = (this.game.screenHeight - (this.background != null ? this.background.getHeight() : 0) - this.game.bottomBarHeight - this.textHeight) >> 1;
        return;
      case 9:
        // `tier` picks the first tile's frame; `valueA` and `valueB` are neighbouring entries of
        // the four-entry group for that tier.
        this.tier = this.game.nextRandom(6) + 1;
        this.valueA = this.game.nextRandom(4);
        // The index after `valueA`, wrapping from 3 to 0.
        this.valueB = this.valueA + 1;
        this.valueB = this.valueB > 3 ? 0 : this.valueB;
        // Tiers 1 and 2 use group 0, 3 and 4 use group 1, and 5 and 6 use group 2. Each group
        // leaves out its own two tier numbers.
        switch (this.tier) {
          case 1:
          case 2:
            this.valueA = groupTable[this.valueA];
            this.valueB = groupTable[this.valueB];
            break;
          case 3:
          case 4:
            this.valueA = groupTable[4 + this.valueA];
            this.valueB = groupTable[4 + this.valueB];
            break;
          case 5:
          case 6:
            this.valueA = groupTable[8 + this.valueA];
            this.valueB = groupTable[8 + this.valueB];
            break;
          default:
            break;
        }

        // For example, tier 1 with indices 2 and 3 gives values 4 and 6, so the answer is 21 - 1 -
        // 4 - 6 = 10.
        this.targetValue = 21 - this.tier - this.valueA - this.valueB;
        break;
      default:
        break;
    }

  }

  /**
   * Draws each character by clipping the glyph strip, or the highlight strip, to that character's
   * slice. A character missing from the metric tables has width 0 and draws nothing.
   */
  private void drawText(Graphics graphics, String text, int x, int y, boolean highlighted) {
    int advance = 0;

    for (int i = 0; i < text.length(); ++i) {
      // Width and strip offset are looked up by character code.
      int width = this.charWidths[text.charAt(i)];
      int charX = x + advance;
      graphics.setClip(charX, y, width, this.textHeight);
      if (highlighted) {
        graphics.drawImage(this.highlightImage, charX - this.charOffsets[text.charAt(i)], y, this.anchor);
      } else {
        graphics.drawImage(this.glyphImage, charX - this.charOffsets[text.charAt(i)], y, this.anchor);
      }

      // One pixel of spacing follows every character.
      advance += width + 1;
    }

  }

  /**
   * Returns the same total as `drawText` advances, including the trailing 1-pixel gap, so centring
   * matches drawing.
   */
  private int measureText(String text) {
    int width = 0;

    for (int i = 0; i < text.length(); ++i) {
      width += this.charWidths[text.charAt(i)] + 1;
    }

    return width;
  }

  /**
   * Offsets are running sums of widths in strip order. For example, '0' is at 0 (width 12), '1' at
   * 12 (width 7), and '2' at 19.
   */
  private void initCharMetrics() {
    int offset = 0;

    for (int i = 0; i < glyphCodes.length; ++i) {
      this.charWidths[glyphCodes[i]] = (byte)glyphWidths[i];
      this.charOffsets[glyphCodes[i]] = (short)offset;
      offset += this.charWidths[glyphCodes[i]];
    }

  }

  /**
   * Selects the column image part: 0 for 255 << 16, one width for 255 << 8, and two widths for
   * 255.
   */
  private int colorOffset(int color) {
    return color == 255 ? this.cellWidth << 1 : (color == 65280 ? this.cellWidth : 0);
  }

  /**
   * Score weights indexed by mode 0 to 9.
   */
  private static final int[] pointValues = new int[]{2, 2, 1, 2, 3, 8, 2, 3, 4, 3};
  /**
   * Three groups of four tile values, chosen by tier pair.
   */
  private static final int[] groupTable = new int[]{3, 5, 4, 6, 1, 6, 2, 5, 1, 3, 2, 4};
  /**
   * Indexed by `opIndex`; mode 1 uses ':' for division, and the glyph strip must contain each
   * character.
   */
  private static final char[] operators = new char[]{'+', '-', '*', ':'};
  /**
   * Indexed by character code; filled by `initCharMetrics`.
   */
  private byte[] charWidths = new byte[256];
  private short[] charOffsets = new short[256];
  /**
   * ASCII codes of the ten digits and the symbols the screens print, in strip order.
   */
  private static final int[] glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 61, 43, 45, 42, 58, 63, 95, 44, 32};
  private static final int[] glyphWidths = new int[]{12, 7, 12, 12, 12, 12, 12, 11, 12, 12, 10, 14, 10, 14, 7, 11, 11, 8, 4};
  /**
   * The first three entries are label widths; the next three are offsets inside a 57-pixel group
   * (13 + 22 + 22); the last two are the starts of the second and third groups.
   */
  private static final int[] cellOffsets = new int[]{13, 22, 22, 0, 13, 35, 57, 114};
  public boolean keyZero;
  public boolean keyOne;
  public boolean keyTwo;
  public boolean keyThree;
  public boolean keyFour;
  public boolean keyFive;
  public boolean keySix;
  public boolean keySeven;
  public boolean keyEight;
  public boolean keyNine;
  /**
   * Result of the last `updateFrame`: true when no digit key was read.
   */
  public boolean inputIdle;
  public int timeLimit;
  public int mode;
  public int score;
  public int roundCount;
  /**
   * The typed answer, with -1 for none; `recordInput` keeps it to two digits.
   */
  private int playerInput;
  private int keyValue;
  /**
   * Frame time, as `elapsedUnits` * 20 + `frameCounter`, at which a typed answer is judged.
   */
  private long scheduledUnit;
  private int barWidth;
  private int halfBarHeight;
  private int opIndex;
  private int targetValue;
  private int operandA;
  private int operandB;
  private int targetColor;
  private int colorFirst;
  private int colorSecond;
  private int colorThird;
  private int column1X;
  private int column2X;
  private int column3X;
  private int cellWidth;
  private int cellHeight;
  private int rowY;
  /**
   * Per-mode data: grid symbols, sequence steps, row symbols, dot grids or series terms.
   */
  private int[] cells;
  /**
   * The step being played in mode 4 (negative during the lead-in), or the symbol to count in mode
   * 5.
   */
  private int cursor;
  private int cellCount;
  private int animTicks;
  private int sequenceIndex;
  private int level;
  /**
   * A one-element holder for the mode 5 scroll offset.
   */
  private int[] scrollX;
  private int topY;
  private int bottomY;
  private int[] cellX;
  private int[] cellY;
  private int[] cellState;
  private int cellTotal;
  private int columns;
  private int layers;
  private int gridRows;
  private int cellSize;
  private int frameCounter;
  /**
   * Time units since the state was set; with `frameCounter` it forms the frame time used for
   * deadlines.
   */
  private long elapsedUnits;
  /**
   * Units left; it drives the bar, and state 4 begins below zero.
   */
  private long remainingUnits;
  /**
   * 0 is play, 4 is the end screen, and states 1 to 3 paint like 0 but run no logic.
   */
  public int state;
  private int textHeight;
  private int textX;
  private int textY;
  private int labelY;
  private String displayText;
  private String answerText;
  private int firstWidth;
  private int firstHeight;
  private int secondWidth;
  private int secondHeight;
  private int thirdWidth;
  private int thirdHeight;
  private int gridX;
  private int gridY;
  private int offsetX;
  private int offsetY;
  private int offsetX2;
  private int offsetY2;
  private int tier;
  private int valueA;
  private int valueB;
  private int dotSize;
  private int cellPixels;
  private int gap;
  private int iconWidth;
  private int iconHeight;
  private int iconGap;
  private boolean blinkOn;
  /**
   * Frames left in the current blink phase.
   */
  private int blinkTimer;
  private Image background;
  private Image barImage;
  private Image glyphImage;
  private Image highlightImage;
  private Image columnImage;
  private Image symbolImage1;
  private Image symbolImage2;
  private Image symbolImage3;
  private Image cellImage;
  private Image tileImage1;
  private Image tileImage2;
  private Image tileImage3;
  private Image iconSheet;
  private Image iconHighlight;
  private int nudgeX;
  private int nudgeY;
  /**
   * Mode 4's pause after a completed sequence, and mode 7's preview countdown; reset by
   * `nextQuestion`.
   */
  private int delayTicks;
  private SpeechGame game;
  private int anchor;
  /**
   * The previous symbol in mode 5, or the previous `choice` in mode 8, so the same pick is
   * avoided.
   */
  private int lastValue;
  private int choice;
  /**
   * Holds the host line height given at construction; used as spacing below grids and tiles.
   */
  private byte margin;
}
