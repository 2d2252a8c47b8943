/**
 * Shared tables and sizes: instrument, group and drum names of General MIDI, and the grid step in
 * ticks.
 */
public final class Constants {
	/** Entry 0 names the drums (instrument -1), then the 128 programs numbered from 1. */
	public static String[] instrumentNames;
	/** The 16 families that group the programs by 8. */
	public static String[] groupNames;
	/** Percussion of channel 9 from note 35 on. */
	public static final String[] drumNames = {
		"Acoustic Bass Drum", "Bass Drum 1", "Side Stick", "Acoustic Snare", "Hand Clap",
		"Electric Snare", "Low Floor Tom", "Closed Hi-Hat", "High Floor Tom", "Pedal Hi-Hat",
		"Low Tom", "Open Hi-Hat", "Low-Mid Tom", "Hi-Mid Tom", "Crash Cymbal 1", "High Tom",
		"Ride Cymbal 1", "Chinese Cymbal", "Ride Bell", "Tambourine", "Splash Cymbal", "Cowbell",
		"Crash Cymbal 2", "Vibraslap", "Ride Cymbal 2", "Hi Bongo", "Low Bongo", "Mute Hi Conga",
		"Open Hi Conga", "Low Conga", "High Timbale", "Low Timbale", "High Agogo", "Low Agogo",
		"Cabasa", "Maracas", "Short Whistle", "Long Whistle", "Short Guiro", "Long Guiro",
		"Claves", "Hi Wood Block", "Low Wood Block", "Mute Cuica", "Open Cuica", "Mute Triangle",
		"Open Triangle" };
	/** The grid step in ticks: a 32nd note. */
	public static int stepTicks = 30;
	/** Ticks per quarter note, eight steps. */
	public static int quarterTicks = 240;

	/**
	 * Family names in program order, eight programs to a family, so program p falls in family p /
	 * 8; the constructor assigns this array itself to groupNames.
	 */
	private static final String[] ENGLISH_GROUPS = { "Piano", "Chromatic Percussion", "Organ",
		"Guitar", "Bass", "Strings", "Ensemble", "Brass", "Reed", "Pipe", "Synth Lead",
		"Synth Pad", "Synth Effects", "Ethnic", "Percussive", "Sound Effects" };
	/**
	 * Russian family names in the same order as ENGLISH_GROUPS, so a family index means the same
	 * family in either language.
	 */
	private static final String[] RUSSIAN_GROUPS = { "Фортепиано", "Хроматические ударные",
		"Органы", "Гитары", "Басы", "Струнные", "Ансамбли", "Медные", "Язычковые", "Флейты",
		"Синт. соло", "Синт. фон", "Синт. эффекты", "Этнические", "Ударные", "Звуковые эффекты" };
	/**
	 * Index 0 is the drums and index i is program i - 1, so a label is looked up with program + 1,
	 * and drums at program -1 land on index 0.
	 */
	private static final String[] ENGLISH = { "Drums", "Acoustic Grand Piano",
		"Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano", "Electric Piano 1",
		"Electric Piano 2", "Harpsichord", "Clavinet", "Celesta", "Glockenspiel", "Music Box",
		"Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer", "Drawbar Organ",
		"Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ", "Accordion",
		"Harmonica", "Tango Accordion", "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)",
		"Electric Guitar (jazz)", "Electric Guitar (clean)", "Electric Guitar (muted)",
		"Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics", "Acoustic Bass",
		"Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass", "Slap Bass 1",
		"Slap Bass 2", "Synth Bass 1", "Synth Bass 2", "Violin", "Viola", "Cello", "Contrabass",
		"Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
		"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
		"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit", "Trumpet", "Trombone", "Tuba",
		"Muted Trumpet", "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
		"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn",
		"Bassoon", "Clarinet", "Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle",
		"Shakuhachi", "Whistle", "Ocarina", "Lead 1 (square)", "Lead 2 (sawtooth)",
		"Lead 3 (calliope)", "Lead 4 (chiff)", "Lead 5 (charang)", "Lead 6 (voice)",
		"Lead 7 (fifths)", "Lead 8 (bass + lead)", "Pad 1 (new age)", "Pad 2 (warm)",
		"Pad 3 (polysynth)", "Pad 4 (choir)", "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)",
		"Pad 8 (sweep)", "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)",
		"FX 4 (atmosphere)", "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)",
		"FX 8 (sci-fi)", "Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle",
		"Shanai", "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum",
		"Melodic Tom", "Synth Drum", "Reverse Cymbal", "Guitar Fret Noise", "Breath Noise",
		"Seashore", "Bird Tweet", "Telephone Ring", "Helicopter", "Applause", "Gunshot" };
	/**
	 * Russian names kept index for index with ENGLISH, since the labels are built by position and
	 * the program number is taken from the index, not from the text.
	 */
	private static final String[] RUSSIAN = { "Ударные", "Акустический рояль",
		"Яркий рояль", "Электророяль", "Расстроенное фортепиано", "Электропиано 1",
		"Электропиано 2", "Клавесин", "Клавинет", "Челеста", "Колокольчики", "Музыкальная шкатулка",
		"Вибрафон", "Маримба", "Ксилофон", "Трубчатые колокола", "Цимбалы", "Орган",
		"Перкуссионный орган", "Рок-орган", "Церковный орган", "Язычковый орган", "Аккордеон",
		"Губная гармоника", "Бандонеон", "Гитара (нейлон)", "Гитара (сталь)",
		"Электрогитара (джаз)", "Электрогитара (чистая)", "Электрогитара (приглушенная)",
		"Гитара с перегрузом", "Гитара с дисторшном", "Гитарные флажолеты", "Акустический бас",
		"Бас-гитара (пальцы)", "Бас-гитара (медиатор)", "Безладовый бас", "Слэп-бас 1",
		"Слэп-бас 2", "Синтбас 1", "Синтбас 2", "Скрипка", "Альт", "Виолончель", "Контрабас",
		"Струнные тремоло", "Струнные пиццикато", "Арфа", "Литавры",
		"Струнный ансамбль 1", "Струнный ансамбль 2", "Синтструнные 1", "Синтструнные 2",
		"Хор (а)", "Голос (у)", "Синтголос", "Оркестровый удар", "Труба", "Тромбон", "Туба",
		"Труба с сурдиной", "Валторна", "Медная секция", "Синтмедь 1", "Синтмедь 2",
		"Сопрано-саксофон", "Альт-саксофон", "Тенор-саксофон", "Баритон-саксофон", "Гобой",
		"Английский рожок", "Фагот", "Кларнет", "Пикколо", "Флейта", "Блокфлейта", "Пан-флейта",
		"Бутылка", "Сякухати", "Свист", "Окарина", "Соло 1 (квадрат)", "Соло 2 (пила)",
		"Соло 3 (каллиопа)", "Соло 4 (чифф)", "Соло 5 (чаранго)", "Соло 6 (голос)",
		"Соло 7 (квинты)", "Соло 8 (бас и соло)", "Фон 1 (нью эйдж)", "Фон 2 (теплый)",
		"Фон 3 (полисинт)", "Фон 4 (хор)", "Фон 5 (смычковый)", "Фон 6 (металлический)",
		"Фон 7 (ореол)", "Фон 8 (свип)", "Эффект 1 (дождь)", "Эффект 2 (саундтрек)",
		"Эффект 3 (кристалл)", "Эффект 4 (атмосфера)", "Эффект 5 (яркость)",
		"Эффект 6 (гоблины)", "Эффект 7 (эхо)", "Эффект 8 (фантастика)", "Ситар", "Банджо",
		"Сямисэн", "Кото", "Калимба", "Волынка", "Фидл", "Шанаи", "Колокольчик", "Агого",
		"Стил-драм", "Деревянная коробочка", "Тайко", "Мелодический том", "Синтбарабан",
		"Обратная тарелка", "Скрип ладов", "Дыхание", "Прибой", "Щебет птиц",
		"Телефонный звонок", "Вертолет", "Аплодисменты", "Выстрел" };

	static {
		// Runs the constructor once when the class is first loaded, so instrumentNames and
		// groupNames are filled before any other use. It reads OptionsScreen.settings at that
		// moment, so that array must be ready by then. Building a Constants again later picks the
		// language anew.
		new Constants();
	}

	/** Picks the names in the language of the options (OptionsScreen.settings[3]: 1 is Russian). */
	public Constants() {
		// Only the value 1 selects Russian; any other value gives English.
		boolean russian = OptionsScreen.settings[3] == 1;
		String[] names = russian ? RUSSIAN : ENGLISH;
		// A fresh array each time, so the prefixes are written into this copy and the source
		// tables keep their bare names for the next rebuild.
		instrumentNames = new String[names.length];
		// The drums are not a program, so their label gets no number.
		instrumentNames[0] = names[0];
		// Commands reads the program number back from the label, so each one starts with it.
		for (int i = 1; i < names.length; i++) {
			// The number is one above the program, e.g. program 3 sits at i = 4 and becomes "4
			// Honky-tonk Piano".
			instrumentNames[i] = i + " " + names[i];
		}
		// The chosen table is shared rather than copied, so writing into groupNames would change
		// the table itself.
		groupNames = russian ? RUSSIAN_GROUPS : ENGLISH_GROUPS;
	}

	/** Takes the grid step from the song; a quarter note is eight of them. */
	public static void setTickSize(int ticks) {
		// The step and the quarter note change together, so a quarter note stays eight steps.
		stepTicks = ticks;
		// E.g. 30 ticks a step gives 240, the defaults; 60 would give 480.
		quarterTicks = ticks * 8;
	}
}
