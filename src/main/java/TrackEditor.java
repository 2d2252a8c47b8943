public final class TrackEditor {
    /** Временная копия фрагмента дорожки */
    public SortedEntryList track = null;
    /** Канал, из которого сделана копия */
    private byte channel = 0;
    /** Разрешение мелодии (тиков на четверть) в момент копирования */
    private int resolution;

    /**
     * Готовит временную копию для канала.
     * Если markRange = false, во временную дорожку копируются события,
     * отмеченные флагом выбора, со сдвигом к нулевой позиции.
     * Если markRange = true, события канала в диапазоне startPos..endPos
     * только отмечаются флагом выбора.
     */
    public final void initialize(Song song, byte channel, int startPos, int endPos, boolean markRange) {
        // Each call discards the previous copy, so a paste always uses only the latest initialize.
        this.track = new SortedEntryList();
        // The source resolution is kept so paste can rescale ticks if the song resolution changes
        // later.
        this.resolution = song.getResolution();
        if (!markRange) {
            // Скопировать отмеченные события
            copyEvents(this.track, song.getTrack(channel));
        } else {
            // Отметить события диапазона
            scaleEvents(
                this.track, resolution, channel, 0,
                song.getTrack(channel), resolution, channel,
                startPos, endPos, null, true);
        }
        // The channel is stored last; scaleEvents in paste reads this.channel as the source
        // channel of the copy.
        this.channel = channel;
    }

    /**
     * Вставляет скопированный фрагмент в канал с позиции startPos.
     * mode 2 - со сдвигом последующих событий, 1 - с удалением событий
     * на длине фрагмента, 0 - поверх существующих событий.
     * @return длина фрагмента в тиках копии при mode 2, иначе 0.
     */
    public final int paste(Song song, byte index, int startPos, int mode) {
        final int INF = Integer.MAX_VALUE;
        final int songResolution;

        // Nothing to paste before initialize or from an empty copy; returns 0 so callers shift
        // nothing.
        if (this.track == null || this.track.size == 0) return 0;
        SortedEntryList channelEntries = song.getTrack(index);
        songResolution = song.getResolution();

        final CommandPlan undo = song.commandPlan;
        undo.initLists();

        int copyLength = 0;

        // The order of undo.push codes differs per mode and matches the operations done below.
        if (mode == 2) {
            undo.push((byte)1);
            undo.push((byte)3);
            undo.push((byte)2);
            // Длина фрагмента в тиках копии:
            copyLength = this.track.seek(INF).tick;
            // Освободить место под фрагмент, сдвинув последующие события.
            shiftEvents(
                channelEntries, startPos,
                songResolution * copyLength / resolution, undo);

        } else if (mode == 1) {
            undo.push((byte)1);
            undo.push((byte)2);
            // Удалить события на длине фрагмента
            channelEntries.removeRange(
                startPos, startPos + this.track.seek(INF).tick * songResolution / resolution,
                index, (byte)-1, (byte)127, undo);
        } else if (mode == 0) {
            undo.push((byte)2);
        }
        // Copy-side channel is this.channel, fromTick 0 and toTick INF, so the whole copy is
        // pasted into the target channel.
        scaleEvents(
            channelEntries, songResolution, index, startPos,
            this.track, resolution, this.channel, 0, INF, undo, false);
        // Only mode 2 returns a nonzero length; the value stays in copy ticks, not song ticks.
        return copyLength;
    }

    /** Копирует отмеченные события со сдвигом первого из них к нулевой позиции. */
    private static void copyEvents(SortedEntryList trackTarget, SortedEntryList trackSource) {
        Step currEvent = trackSource.first();
        // -1 marks "no selected event seen yet"; the first selected tick becomes the offset.
        int offset = -1;

        while (currEvent != null) {
            // Only events with flag 1 are copied; with no selected events the target stays empty.
            if (currEvent.flag == 1) {
                if (offset == -1) offset = currEvent.tick;
                trackTarget.insert(new Step(
                    currEvent.tick - offset,
                    currEvent.channel,
                    currEvent.pitch,
                    currEvent.velocity,
                    currEvent.length));
            }
            currEvent = currEvent.next;
        }
    }

    /**
     * Переносит события канала sourceChannel из диапазона fromTick..toTick
     * дорожки trackSource в канал targetChannel дорожки trackTarget,
     * начиная с позиции targetPosition, с пересчетом тиков из sourceResolution
     * в targetResolution. Если setFlags = true, события только отмечаются флагом выбора.
     */
    private static void scaleEvents(
            SortedEntryList trackTarget,
            int targetResolution,
            byte targetChannel,
            int targetPosition,
            SortedEntryList trackSource,
            int sourceResolution,
            byte sourceChannel,
            int fromTick,
            int toTick,
            CommandPlan undo,
            boolean setFlags) {
        Step currEvent = trackSource.seek(fromTick);

        // The bound is inclusive, so an event exactly at toTick is still checked.
        while (currEvent != null && currEvent.tick <= toTick) {
            // Берутся только ноты, целиком лежащие в диапазоне;
            // события выключения - только при отметке флагом.
            if (currEvent.channel==sourceChannel
                    && ((currEvent.velocity == 0
                            && currEvent.tick - currEvent.length >= fromTick)
                        || (currEvent.velocity != 0
                            && currEvent.tick + currEvent.length <= toTick))
                    && (currEvent.velocity != 0 || setFlags)) {
                // In marking mode the source events are flagged in place and nothing is inserted
                // into trackTarget.
                if (setFlags) currEvent.flag = 1;
                else {
                    // Ticks are rescaled relative to fromTick, e.g. tick 150, fromTick 100,
                    // resolutions 192/96 give targetPosition + 100.
                    final int entryTime = targetPosition + (currEvent.tick - fromTick) * targetResolution / sourceResolution;
                    byte pitch = currEvent.pitch;
                    // The duration is rescaled with the same ratio; integer division can make it
                    // 0.
                    final int length = currEvent.length * targetResolution / sourceResolution;
                    trackTarget.insert(new Step(
                        entryTime,
                        targetChannel,
                        pitch,
                        currEvent.velocity,
                        length));
                    // Парное событие выключения ноты
                    if (length > 0) trackTarget.insert(new Step(
                        entryTime + length,
                        targetChannel,
                        pitch,
                        (byte)0,
                        length));
                    // Запомнить добавленное событие для отмены
                    if (undo != null) undo.recordAdded(entryTime, targetChannel, pitch, currEvent.velocity, length);
                }
            }
            currEvent = currEvent.next;
        }
    }

    /**
     * Сдвигает на distance события, начиная с конца списка и до позиции fromPoint.
     * Длительность нот, пересекающих fromPoint, корректируется,
     * события не сдвигаются раньше fromPoint.
     * @param source Список событий.
     * @param fromPoint Позиция, с которой сдвигаются события.
     * @param distance Величина сдвига в тиках.
     * @param record План отмены или null.
     */
    public static void shiftEvents(
            SortedEntryList source,
            int fromPoint,
            int distance,
            CommandPlan record) {
        // Goes from the last event backwards, so events moved forward never pass over ones not yet
        // handled.
        Step currEvent = source.seek(Integer.MAX_VALUE);

    // Events before fromPoint are never touched.
    while (currEvent != null && currEvent.tick >= fromPoint) {
            // Выключение ноты, начатой до fromPoint:
            if (currEvent.velocity == 0 && currEvent.tick - currEvent.length < fromPoint) {
                // Найти предыдущее событие той же ноты того же канала.
                Step includeHere = currEvent;
                // Walks back to the nearest earlier event with the same channel and pitch;
                // that event is taken to be the note's start.
                while (includeHere.previous!=null
                        && (includeHere.previous.channel!=currEvent.channel
                            || includeHere.previous.pitch!=currEvent.pitch)) {
                    includeHere = includeHere.previous;
                }
                Step match = includeHere.previous;
            if (match!=null
                        && match.channel==currEvent.channel
                        && match.pitch==currEvent.pitch) {
                    // The old state goes into the undo plan before it is changed, and the new
                    // state after.
                    if (record != null) record.recordRemoved(
                        match.tick, match.channel,
                        match.pitch, match.velocity, match.length);
                    // Новая длительность ноты с учетом сдвига:
                    match.length = currEvent.tick - match.tick + distance;
                    // Нота не заканчивается раньше fromPoint.
                    if (match.tick + match.length < fromPoint)
                        match.length=fromPoint - match.tick;
                    // The note-off keeps the same duration as its note-on.
                    currEvent.length=match.length;
                    if (record != null) record.recordAdded(
                        match.tick, match.channel,
                        match.pitch, match.velocity, match.length);
                }
            }
            currEvent.tick+=distance;

            // With a negative distance, events are clamped to fromPoint instead of moving before
            // it.
            if (currEvent.tick < fromPoint) {
                // Only note-ons get an undo record for the clamp; note-offs are rebuilt from
                // durations.
                if (record != null && currEvent.velocity != 0) {
                    record.recordRemoved(currEvent.tick - distance, currEvent.channel, currEvent.pitch, currEvent.velocity, currEvent.length);
                    record.recordAdded(fromPoint, currEvent.channel, currEvent.pitch, currEvent.velocity, currEvent.length);
                }
                currEvent.tick=fromPoint;
            }
            currEvent = currEvent.previous;
        }
        // An empty list has nothing to shift back, so its undo shifts by 0 on any channel.
        Step lowest = source.first();
        if (record != null) record.setShift(fromPoint, lowest == null ? 0 : distance, lowest == null ? 0 : lowest.channel);
    }

    /**
     * Удаляет диапазон событий канала и сдвигает последующие события назад.
     * @param fromMoment Начало диапазона.
     * @param toMoment Конец диапазона.
     */
    public static void removeRange(Song song, byte index, int fromMoment, int toMoment) {
        SortedEntryList channelEntries = song.getTrack(index);
        CommandPlan undo = song.commandPlan;
        undo.initLists();

        undo.push((byte)1);
        channelEntries.removeRange(
            fromMoment,
            toMoment, (byte)-1, (byte)-1, (byte)127, undo);

        // Сдвинуть последующие события на длину удаленного диапазона.
        undo.push((byte)3);
        undo.push((byte)2);
        // Negative distance fromMoment - toMoment pulls later events back by the length of the
        // removed range.
        shiftEvents(channelEntries, fromMoment, fromMoment - toMoment, undo);
    }

    /** Снимает флаг выбора со всех событий канала. */
    public static void clearSelection(Song song, byte index) {
        // Only flags change; nothing is recorded for undo.
        SortedEntryList channelEntries = song.getTrack(index);
        Step currEvent = channelEntries.first();
        while (currEvent != null) {
            currEvent.flag = 0;
            currEvent = currEvent.next;
        }
    }

    /** Удаляет из канала события, отмеченные флагом выбора. */
    public static void deleteSelected(Song song, byte index) {
        CommandPlan undo = song.commandPlan;
        undo.initLists();
        undo.push((byte)1);
        SortedEntryList channelEntries = song.getTrack(index);
        channelEntries.removeFlagged(undo);
    }

    /**
     * Добавляет в канал копии нот из списка удаленных нот плана отмены
     * со сдвигом позиции, уровня и громкости.
     */
    public static void adjustNotes(Song song, byte index,
            int relativePosition, int relativePitch, int relativeVelocity) {
        CommandPlan undo = song.commandPlan;
        undo.push((byte)2);
        SortedEntryList channelEntries = song.getTrack(index);

        // Reads the removed list left by a previous operation, so it must run right after the
        // operation that filled it.
        Step currEvent = undo.removed.first();
        while (currEvent != null) {
            if (currEvent.channel == index && currEvent.velocity != 0) {
                int entryTime = currEvent.tick + relativePosition;
                // Positions are clamped at 0.
                if (entryTime < 0) entryTime = 0;
                // The byte cast wraps on overflow; pitch is not clamped.
                byte pitch = (byte)(currEvent.pitch + relativePitch);
                int vlm = currEvent.velocity + relativeVelocity;
                // Velocity 0 means note-off in this list, so the result is kept at 1..127.
                if (vlm < 1) vlm = 1; // Нота не превращается в выключение
                else if (vlm > 127) vlm = 127;
                byte velocity = (byte)vlm;
                channelEntries.insert(new Step(
                    entryTime,
                    index,
                    pitch,
                    velocity,
                    currEvent.length));
                if (currEvent.length > 0) {
                    channelEntries.insert(new Step(
                        entryTime + currEvent.length,
                        index,
                        pitch,
                        (byte)0,
                        currEvent.length));
                }
                if (undo != null && currEvent.velocity != 0)
                    undo.recordAdded(entryTime, index, pitch, velocity, currEvent.length);
            }
            currEvent = currEvent.next;
        }
    }
}
