/**
 * Doubly linked list of steps kept in ascending tick order; head holds the lowest tick and next
 * links run towards higher ticks, while cursor remembers the last position so nearby operations
 * start close by.
 */
public final class SortedEntryList {
    private Step cursor = null;
    private Step head   = null;
    private Step probe;
    private Step pending;
    public int size = 0;
    private int span = -1;
    private int removedKey;
    private int key;

    /**
     * Inserts by walking from the cursor rather than from the head, and returns the inserted step,
     * or null for a null argument; size counts every accepted step, duplicates included.
     */
    public final Step insert(Step step) {
        if (step == null) {
            return null;
        }

        // The tick is kept in key for the walks below.
        this.key = step.tick;
        ++this.size;
        if (this.head == null) {
            this.head = this.cursor = step;
        } else {
            this.pending = step;
            if (this.cursor == null) {
                this.cursor = this.head;
            }

            if (this.cursor.tick != this.key) {
                if (this.key < this.cursor.tick) {
                    for(this.probe = this.cursor; this.probe != null && this.key < this.probe.tick; this.probe = this.probe.previous) {
                    }

                    // Walking back ran off the list, so the new step has the lowest tick and
                    // becomes the new head.
                    if (this.probe == null) {
                        this.link(null, this.pending, this.head);
                        return this.pending;
                    }
                } else {
                    for(this.probe = this.cursor; this.probe.next != null && this.probe.next.tick < this.key; this.probe = this.probe.next) {
                    }
                }

                this.cursor = this.probe;
            }

            // entries with a velocity go after those of equal tick, the others step back over them
            if (step.velocity != 0) {
                while(this.cursor.next != null && this.key == this.cursor.next.tick) {
                    this.cursor = this.cursor.next;
                }
            } else {
                // Steps without a velocity are placed before equal-tick steps, but the walk stops at
                // the head, so at the head it still links after it.
                while(this.cursor.previous != null && this.key == this.cursor.tick) {
                    this.cursor = this.cursor.previous;
                }
            }

            this.link(this.cursor, this.pending, this.cursor.next);
            this.cursor = this.pending;
        }

        return this.cursor;
    }

    /**
     * Splices step between two neighbours; a null previous makes it the new head.
     */
    private void link(Step previous, Step step, Step next) {
        step.next = next;
        if (next != null) {
            next.previous = step;
        }

        step.previous = previous;
        if (previous != null) {
            previous.next = step;
        } else {
            this.head = step;
        }

    }

    /**
     * Removes only the first step matching all fields at exactly this tick; hasVelocity nonzero
     * matches steps with a velocity, zero matches steps without one.
     */
    public final void removeMatching(int tick, byte channel, byte pitch, byte hasVelocity) {
        this.cursor = this.seek(tick);

        while(this.cursor != null && this.cursor.tick <= tick) {
            if (tick == this.cursor.tick && channel == this.cursor.channel && pitch == this.cursor.pitch && (hasVelocity != 0 ^ this.cursor.velocity == 0)) {
                if (this.cursor.next != null) {
                    this.cursor.next.previous = this.cursor.previous;
                }

                if (this.cursor.previous != null) {
                    this.cursor.previous.next = this.cursor.next;
                } else {
                    this.head = this.cursor.next;
                }

                // The cursor moves to a surviving neighbour so later searches keep a valid start
                // point.
                this.cursor = this.cursor.next != null ? this.cursor.next : this.cursor.previous;
                --this.size;
                return;
            }

            this.cursor = this.cursor.next;
        }

    }

    /**
     * Unlinks this very step, wherever it stands in the list.
     */
    public final void removeNode(Step step) {
        for(this.cursor = this.first(); this.cursor != null; this.cursor = this.cursor.next) {
            if (this.cursor == step) {
                if (this.cursor.next != null) {
                    this.cursor.next.previous = this.cursor.previous;
                }

                if (this.cursor.previous != null) {
                    this.cursor.previous.next = this.cursor.next;
                } else {
                    this.head = this.cursor.next;
                }

                this.cursor = this.cursor.next != null ? this.cursor.next : this.cursor.previous;
                --this.size;
                return;
            }
        }

    }

    /**
     * Unlinks every step whose flag is 1; those with a velocity are passed to the plan before being
     * dropped.
     */
    public final void removeFlagged(CommandPlan plan) {
        for(this.cursor = this.first(); this.cursor != null; this.cursor = this.cursor.next) {
            if (this.cursor.flag == 1) {
                if (this.cursor.next != null) {
                    this.cursor.next.previous = this.cursor.previous;
                }

                if (this.cursor.previous != null) {
                    this.cursor.previous.next = this.cursor.next;
                } else {
                    this.head = this.cursor.next;
                }

                if (plan != null && this.cursor.velocity != 0) {
                    plan.recordRemoved(this.cursor.tick, this.cursor.channel, this.cursor.pitch, this.cursor.velocity, this.cursor.length);
                }

                --this.size;
            }
        }

    }

    /**
     * Returns -2 when nothing was removed, otherwise the tick of the last removed step without a
     * velocity, or -1 if every removed step had one; a channel or pitch of -1 matches any
     * value.
     */
    public final int removeRange(int from, int to, byte channel, byte pitch, byte primaryPass, CommandPlan plan) {
        // An empty range is widened to one tick, so from == 5 checks ticks 5 up to and including
        // 6.
        if (from == to) {
            ++to;
        }

        int end = to;
        boolean removed = false;
        this.removedKey = -1;

        for(this.cursor = this.seek(from); this.cursor != null && this.cursor.tick <= to; this.cursor = this.cursor.next) {
            // The primary pass includes from and excludes to; the secondary pass does the reverse
            // and removes only steps without a velocity whose start, tick minus length, lies
            // between span and from.
            if ((this.cursor.channel == channel || channel == -1) && (this.cursor.tick > from || primaryPass != 0 && this.cursor.tick == from) && (this.cursor.tick < to || primaryPass == 0 && this.cursor.tick == to) && (this.cursor.pitch == pitch || pitch == -1) && (primaryPass != 0 && (this.cursor.velocity != 0 || this.cursor.tick - this.cursor.length >= from) || primaryPass == 0 && this.cursor.velocity == 0 && this.span <= this.cursor.tick - this.cursor.length && this.cursor.tick - this.cursor.length < from)) {
                if (this.cursor.next != null) {
                    this.cursor.next.previous = this.cursor.previous;
                }

                if (this.cursor.previous != null) {
                    this.cursor.previous.next = this.cursor.next;
                } else {
                    this.head = this.cursor.next;
                }

                --this.size;
                if (primaryPass != 0) {
                    // End grows to the furthest tick plus length among removed steps, e.g. tick
                    // 10 with length 8 extends end to 18.
                    if (end < this.cursor.tick + this.cursor.length) {
                        end = this.cursor.tick + this.cursor.length;
                    }

                    if (plan != null && this.cursor.velocity != 0) {
                        plan.recordRemoved(this.cursor.tick, this.cursor.channel, this.cursor.pitch, this.cursor.velocity, this.cursor.length);
                    }
                }

                if (this.cursor.velocity == 0) {
                    this.removedKey = this.cursor.tick;
                }

                removed = true;
            }
        }

        // entries reaching past the range are cleared in a second pass up to their end
        if (primaryPass != 0 && end > to) {
            // Span carries from into the secondary pass and is reset to -1 afterwards so later
            // calls are not limited by it. A secondary pass that removes nothing keeps this
            // pass's removedKey.
            this.span = from;
            int primaryKey = this.removedKey;
            if (this.removeRange(to, end, channel, pitch, (byte)0, null) == -2) {
                this.removedKey = primaryKey;
            }
        } else {
            this.span = -1;
        }

        if (!removed) {
            return -2;
        } else {
            return this.removedKey;
        }
    }

    public final Step find(byte channel, byte pitch) {
        if (this.cursor == null) {
            return null;
        } else {
            for(this.probe = this.cursor; this.probe != null && (this.probe.channel != channel || this.probe.pitch != pitch); this.probe = this.probe.previous) {
            }

            return this.probe;
        }
    }

    /**
     * Returns the first step with a tick at or above the given tick, or the nearest end of the
     * list when none fits, and leaves the cursor there.
     */
    public final Step seek(int tick) {
        if (this.cursor == null) {
            if (this.head == null) {
                return null;
            }

            this.cursor = this.head;
        }

        if (tick <= this.cursor.tick) {
            for(this.probe = this.cursor; this.probe.previous != null && tick <= this.probe.tick; this.probe = this.probe.previous) {
            }
        } else {
            for(this.probe = this.cursor; this.probe.next != null && this.probe.next.tick < tick; this.probe = this.probe.next) {
            }
        }

        // Both walks can stop on the last step below the tick.
        if (this.probe.tick < tick && this.probe.next != null) {
            this.probe = this.probe.next;
        }

        this.cursor = this.probe;
        return this.cursor;
    }

    /**
     * Resets the cursor to the head, the lowest-tick step.
     */
    public final Step first() {
        this.cursor = this.head;
        return this.cursor;
    }
}
