/*
 * Info panel drawn below a track view, holding four values: start offset, step speed, note and
 * volume. There are two value arrays, one for normal entry and one of deltas for edit mode, and
 * activeValues points at whichever one draw selected; increase, decrease and the volume methods
 * change the selected slot within fixed ranges. Each draw picks the mode from the track's editing
 * flag, sets the track's current and preview steps, paints the background and selector, then
 * prints the selected field's numbers from the track's info step in bar and beat units.
 */
import javax.microedition.lcdui.Graphics;

public final class TrackPanel {
    /**
     * Highlighted slot: -1 none, 0 offset, 1 speed, 2 note, 3 volume; a drum track starts on 2.
     */
    public int selected;
    public int cellWidth;
    public int barHeight;
    /**
     * Points at normalValues or editValues itself, so writes through it change that array
     * directly.
     */
    private int[] activeValues;
    private int[] normalValues;
    private int[] editValues;
    private int valueCount;
    private int speedIndex;
    private byte[] multipliers;
    private final Settings track;
    public int tripletMode;

    public TrackPanel(Settings track) {
        this.track = track;
        this.cellWidth = 25;
        this.barHeight = 9;
        this.valueCount = 4;
        // Speed multipliers applied to Constants.stepTicks; speedIndex 3 starts at 8x resolution.
        this.multipliers = new byte[]{1, 2, 4, 8, 16, 32};
        this.selected = -1;
        if (track instanceof DrumTrack) {
            this.selected = 2;
        }

        this.normalValues = new int[this.valueCount];
        this.editValues = new int[this.valueCount];
        this.activeValues = this.normalValues;
        this.activeValues[0] = 0;
        // Placeholder speed, replaced by updateSpeed at the end of the constructor.
        this.activeValues[1] = 10;
        this.activeValues[2] = 0;
        this.activeValues[3] = 90;
        this.clearEditValues();
        this.speedIndex = 3;
        this.tripletMode = 0;
        // Runs while normalValues is active, so the initial speed of 8 * stepTicks lands there.
        this.updateSpeed();
    }

    private void clearEditValues() {
        this.editValues[0] = 0;
        this.editValues[1] = 0;
        this.editValues[2] = 0;
        this.editValues[3] = 0;
    }

    private void useNormalValues() {
        this.activeValues = this.normalValues;
    }

    private void useEditValues() {
        this.activeValues = this.editValues;
    }

    public final void cycleSelection() {
        // Order runs -1, 0, 1, 2, 3, then back to -1.
        ++this.selected;
        if (this.selected >= this.valueCount) {
            this.selected = -1;
        }

        // In edit mode this recurses past slots 1 and 2: from 0 it steps to 1, recurses to 2, then
        // to 3. Slots -1, 0 and 3 are always editable, so the recursion stops.
        if (this.activeValues == this.editValues && !this.isEditable()) {
            this.cycleSelection();
        }

    }

    // In edit mode the speed and note fields cannot be selected
    private boolean isEditable() {
        boolean editable = true;
        if (this.activeValues == this.editValues && (this.selected == 1 || this.selected == 2)) {
            editable = false;
        }

        return editable;
    }

    public final void resetOffset() {
        this.activeValues[0] = 0;
    }

    public final void increase() {
        // Does nothing while the track has both a current step and a preview step.
        if (Settings.getCurrentStep(this.track) != null && Settings.getPreviewStep(this.track) != null) {
            return;
        }

        switch (this.selected) {
            case 0:
                // Offset stays within 0 to stepTicks - 1.
                if (this.activeValues[0] < Constants.stepTicks - 1) {
                    ++this.activeValues[0];
                }
                break;
            case 1:
                // Speed index stays within 0 to 5, and the stored speed is recomputed even at the
                // limit.
                if (this.speedIndex < this.multipliers.length - 1) {
                    ++this.speedIndex;
                }

                this.updateSpeed();
                break;
            case 3:
                // Volume tops out at 127, the MIDI maximum.
                if (this.activeValues[3] < 127) {
                    ++this.activeValues[3];
                }
                break;
            // The note slot is not changed here.
            case 2:
            default:
                break;
        }
    }

    public final void decrease() {
        if (Settings.getCurrentStep(this.track) != null && Settings.getPreviewStep(this.track) != null) {
            return;
        }

        switch (this.selected) {
            case 0:
                if (this.activeValues[this.selected] > 0) {
                    --this.activeValues[this.selected];
                }
                break;
            case 1:
                if (this.speedIndex > 0) {
                    --this.speedIndex;
                }

                this.updateSpeed();
                break;
            case 3:
                // In normal mode volume cannot fall below 1, while as an edit-mode delta it can
                // reach -127.
                if (this.activeValues == this.normalValues) {
                    if (this.activeValues[this.selected] > 1) {
                        --this.activeValues[this.selected];
                    }
                } else if (this.activeValues == this.editValues && this.activeValues[this.selected] > -127) {
                    --this.activeValues[this.selected];
                }
                break;
            case 2:
            default:
                break;
        }
    }

    public final void increaseVolume() {
        if (Settings.getCurrentStep(this.track) != null && Settings.getPreviewStep(this.track) != null) {
            return;
        }

        if (this.activeValues[3] < 127) {
            ++this.activeValues[3];
        }
    }

    public final void decreaseVolume() {
        if (Settings.getCurrentStep(this.track) != null && Settings.getPreviewStep(this.track) != null) {
            return;
        }

        // This path floors at 0 in both modes, unlike decrease.
        if (this.activeValues[3] > 0) {
            --this.activeValues[3];
        }
    }

    public final int getOffset() {
        return this.activeValues[0];
    }

    public final byte getVolume() {
        return (byte) this.activeValues[3];
    }

    private void updateSpeed() {
        // At speedIndex 3 the speed is 8 * stepTicks; mode 1 makes it 12 * stepTicks, and mode 2
        // gives 16 * stepTicks / 3 rounded down, since the multiplication runs first.
        int speed = Constants.stepTicks * this.multipliers[this.speedIndex];
        switch (this.tripletMode) {
            case 1:
                speed = speed * 3 / 2;
                break;
            case 2:
                speed = speed * 2 / 3;
        }

        // Writes into whichever array is active, so a change in edit mode leaves the normal speed
        // as it was.
        this.activeValues[1] = speed;
    }

    public final int getSpeed() {
        return this.activeValues[1];
    }

    public final void toggleTriplet() {
        if (this.selected == 1) {
            // Cycles 0, 1, 2, 0 only while the speed slot is selected; draw shows mode 1 with the
            // dotted image and mode 2 with the triplet image.
            this.tripletMode = (this.tripletMode + 1) % 3;
            this.updateSpeed();
        }

    }

    public final void draw(Graphics graphics) {
        // Moves the origin to (0, panelY) whatever the earlier translation was, so all later
        // coordinates are relative to the panel.
        graphics.translate(0 - graphics.getTranslateX(), this.track.panelY - graphics.getTranslateY());
        graphics.setClip(0, 0, this.track.panelWidth, this.track.panelHeight);
        boolean isEditMode = false;
        if (!this.track.editing) {
            // Not editing: the current step is cleared and the normal values are used again.
            Settings.setCurrentStep(this.track, null);
            this.useNormalValues();
            if (!this.isEditable()) {
                this.cycleSelection();
            }
        } else if (Settings.getPreviewStep(this.track) == null) {
            // Editing with no preview step yet: a blank current step is set and the deltas start
            // at zero.
            Settings.setCurrentStep(this.track, new Step(0, (byte) 0, (byte) 0, (byte) 0, 0));
            this.useEditValues();
            this.clearEditValues();
        }

        // Edit colours and digit style 1 apply while editing or while a current step remains set.
        if (Settings.getCurrentStep(this.track) != null || this.track.editing) {
            isEditMode = true;
        }

        int digitStyle = isEditMode ? 1 : 0;

        // The panel image sits with its bottom edge on the panel's lower border.
        graphics.drawImage(Settings.panelImage, 0, this.track.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
        // When the panel is wider than the image, the remainder is painted to match: a coloured
        // upper area, a white bar of barHeight at the bottom, a line between them and an outline.
        if (this.track.panelWidth > Settings.panelImage.getWidth()) {
            if (isEditMode) {
                graphics.setColor(224, 160, 128);
            } else {
                graphics.setColor(160, 160, 224);
            }

            graphics.fillRect(Settings.panelImage.getWidth(), 0, this.track.panelWidth, this.track.panelHeight - this.barHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(Settings.panelImage.getWidth(), this.track.panelHeight - this.barHeight, this.track.panelWidth, this.track.panelHeight);
            graphics.setColor(0, 0, 0);
            graphics.drawLine(Settings.panelImage.getWidth(), this.track.panelHeight - this.barHeight, this.track.panelWidth, this.track.panelHeight - this.barHeight);
            graphics.drawRect(Settings.panelImage.getWidth() - 1, 0, this.track.panelWidth - Settings.panelImage.getWidth(), this.track.panelHeight - 1);
        }

        if (this.selected != -1) {
            // Clips to one cell of the bottom bar at x = selected * cellWidth, so only that cell
            // of the full-width selector image shows; with cellWidth 25, slot 3 shows x 75 to 100.
            graphics.setClip(this.selected * this.cellWidth, this.track.panelHeight - this.barHeight, this.cellWidth + 1, this.barHeight);
            if (isEditMode) {
                graphics.drawImage(Settings.selectorEditImage, 0, this.track.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawImage(Settings.selectorImage, 0, this.track.panelHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            // The upper area is then filled with the mode colour instead of the header image,
            // making room for the selected field's numbers.
            graphics.setClip(0, 0, this.track.panelWidth, this.track.panelHeight - this.barHeight);
            if (isEditMode) {
                graphics.setColor(224, 160, 128);
            } else {
                graphics.setColor(160, 160, 224);
            }

            graphics.fillRect(0, 0, this.track.panelWidth, this.track.panelHeight - this.barHeight);
            graphics.setColor(0);
            graphics.drawRect(0, 0, this.track.panelWidth - 1, this.track.panelHeight - this.barHeight);
        } else {
            graphics.setClip(0, 0, this.track.panelWidth, this.track.panelHeight - this.barHeight);
            if (isEditMode) {
                graphics.drawImage(Settings.headerEditImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(Settings.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Text and numbers below are clipped to the upper area, above the bar.
        graphics.setClip(0, 0, this.track.panelWidth, this.track.panelHeight - this.barHeight);
        if (this.track.editing) {
            // While editing, the preview is a new step built from the offset and volume deltas,
            // with pitch and length 0.
            Settings.setPreviewStep(this.track, new Step(this.getOffset(), (byte) this.track.channel, (byte) 0, this.getVolume(), 0));
        } else if (isEditMode) {
            // Otherwise in edit mode the preview is the current step object itself.
            Settings.setPreviewStep(this.track, Settings.getCurrentStep(this.track));
        } else {
            // In normal mode the preview is the note that would be placed at the cursor, using the
            // current volume and speed.
            Settings.setPreviewStep(this.track, new Step(this.track.getCursorTick(), (byte) this.track.channel, (byte) this.track.getCursorPosition(), this.getVolume(), this.getSpeed()));
        }

        int numerator = this.track.sequencer.numerator;
        int denominator = 1 << this.track.sequencer.denominatorPower;
        // Resolution 96 in 6/8 (denominatorPower 3) gives barTicks 96 * 4 * 6 / 8 = 288 and
        // beatTicks 384 >> 3 = 48.
        int barTicks = this.track.sequencer.getResolution() * 4 * numerator / denominator;
        int beatTicks = this.track.sequencer.getResolution() << 2 >> this.track.sequencer.denominatorPower;
        switch (this.selected) {
            case -1:
                // Start and length are shown as fractions of a bar: with barTicks 384, tick 192
                // shows 50 (hundredths) and length 96 shows 250 (thousandths).
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).tick * 100 / barTicks, 2, 24, 10, digitStyle);
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).length * 1000 / barTicks, 3, 49, 10, digitStyle);
                if (this.track instanceof Marker) {
                    // For a Marker the pitch splits into a note name and an octave: pitch 61 gives
                    // name index 1 and octave 5.
                    Digits.drawNoteName(graphics, Settings.getInfoStep(this.track).pitch % 12, 74, 10, digitStyle);
                    Digits.drawNumber(graphics, Settings.getInfoStep(this.track).pitch / 12, 0, 62, 10, digitStyle);
                } else {
                    Digits.drawNumber(graphics, Settings.getInfoStep(this.track).pitch, 0, 62, 10, digitStyle);
                }

                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).velocity, 0, 99, 10, digitStyle);
                break;
            case 0:
                // Shows bar, beat and tick within the beat, then beatTicks: in 4/4 at resolution
                // 96, tick 500 gives bar 1, beat 500 * 4 / 384 % 4 = 1, tick 500 % 96 = 20, and
                // 96.
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).tick / barTicks, 0, 25, 10, digitStyle);
                // Two single pixels form the separator between fields.
                graphics.drawLine(26, 6, 26, 6);
                graphics.drawLine(26, 8, 26, 8);
                // Example: tick 2000 with 1536 ticks per bar in 4/4 shows bar 1, beat 1, tick 2000
                // % 384... displayed as ticks within beat by beatTicks.
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).tick * numerator / barTicks % numerator, 0, 38, 10, digitStyle);
                graphics.drawLine(39, 6, 39, 6);
                graphics.drawLine(39, 8, 39, 8);
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).tick % beatTicks, 0, 55, 10, digitStyle);
                Digits.drawNumber(graphics, beatTicks, 0, 70, 10, digitStyle);
                break;
            case 1:
                if (!isEditMode) {
                    // Speed is shown as 1/x, reading multipliers from the opposite end: speedIndex
                    // 3 shows 1/4, 5 shows 1/1 and 0 shows 1/32.
                    Digits.drawNumber(graphics, 1, 0, 15, 10, digitStyle);
                    graphics.drawLine(16, 10, 18, 5);
                    Digits.drawNumber(graphics, this.multipliers[this.multipliers.length - 1 - this.speedIndex], 0, 28, 10, digitStyle);
                    switch (this.tripletMode) {
                        case 1:
                            graphics.drawImage(Settings.dottedImage, 41, 11, Graphics.BOTTOM | Graphics.RIGHT);
                            break;
                        case 2:
                            graphics.drawImage(Settings.tripletImage, 41, 11, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }

                // Length is shown as whole beats plus leftover ticks out of beatTicks.
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).length * numerator / barTicks, 0, 58, 10, digitStyle);
                graphics.drawLine(59, 6, 59, 6);
                graphics.drawLine(59, 8, 59, 8);
                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).length % beatTicks, 0, 75, 10, digitStyle);
                Digits.drawNumber(graphics, beatTicks, 0, 90, 10, digitStyle);
                break;
            case 2:
                if (this.track instanceof Marker) {
                    Digits.drawNoteName(graphics, Settings.getInfoStep(this.track).pitch % 12, 49, 10, digitStyle);
                    Digits.drawNumber(graphics, Settings.getInfoStep(this.track).pitch / 12, 0, 37, 10, digitStyle);
                    Digits.drawNumber(graphics, Settings.getInfoStep(this.track).pitch, 0, 62, 10, digitStyle);
                } else if (this.track instanceof DrumTrack) {
                    graphics.setFont(AppMidlet.smallFont);
                    // Drum names are indexed from note 35, the lowest drum row in DrumTrack.
                    graphics.drawString(Constants.drumNames[this.track.getCursorPosition() - 35], 2, 13, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
            case 3:
                // The label appears while editing, when the volume value is a delta.
                if (this.track.editing) {
                    graphics.drawString("Delta:", 37, 13, Graphics.BOTTOM | Graphics.RIGHT);
                }

                Digits.drawNumber(graphics, Settings.getInfoStep(this.track).velocity, 0, 54, 10, digitStyle);
        }

        // Passes false to Settings.setRedraw for this track once painting is done.
        Settings.setRedraw(this.track, false);
    }
}
