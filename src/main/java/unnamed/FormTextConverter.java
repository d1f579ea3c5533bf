package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormTextConverter {
	private static FormTextConverter instance;

	private final Logger logger;


	private int spaceWidth = 3;

	private static final String[] urlPrefixes = new String[] { "www.", "http:", "wap." };


	private FormTextConverter() {
		logger = Logger.getLogger(this.getClass().getName());

		spaceWidth = Font.getDefaultFont().stringWidth(" ");
		if (logger.debugEnabled) logger.debug("spaceWidth: " + spaceWidth);
	}


	public static synchronized FormTextConverter getInstance() {
		if (instance == null) instance = new FormTextConverter();


		return instance;
	}


	/**
	 * Inserts a string into a form, creating separate items for hyperlinks, images and numbers.
	 * @param str the string to insert.
	 * @param form the form to insert the string into.
	 * @param index the index where to start inserting items.
	 * @param listener the {@link ItemCommandListener} set on the created hyperlink and number items.
	 * @return the index of the next element in the form after the string has been inserted.
	 */
	public final int appendText(final String str, final Form form, final int index, final ItemCommandListener listener) {
		return appendTextWithLayout(str, form, index, listener, -1);
	}

	private int appendTextWithLayout(final String str, final Form form, final int index, final ItemCommandListener listener, final int layout) {
		int i = index;
		logger.debug("convert: " + i);

		if (needsSpecialItem(str)) {
			if (str.indexOf(" ") != -1) {
				Splitter tokens;
				if ((tokens = new Splitter(str, " ")).countTokens() > 0) {
					// Break the string into multiple items
					i = appendLines(form, tokens, i, listener, layout);

					// Always add a line break to the end of a paragraph
					form.insert(i++, Strings.getInstance().createSpacer());
				}
			} else {
				// A single word: create an image, number or hyperlink item for it
				form.insert(i++, createItem(str, listener, layout));

				// Always add a line break to the end of a paragraph
				form.insert(i++, Strings.getInstance().createSpacer());
			}
		} else {
			// No links, images or numbers in the string: insert it as a single plain item
			final Item item = Strings.getInstance().createPlainItem(str, true);
			if (layout != -1) item.setLayout(layout);
			form.insert(i++, item);
		}

		return i;
	}


	private Item createItem(final String str, final ItemCommandListener listener, final int layout) {
		final String s = str.trim();
		Item item = null;

		for (int i = 0; i < urlPrefixes.length && item == null; i++) {
			if (s.startsWith(urlPrefixes[i])) {
				item = Strings.getInstance().createLinkItem(s + " ", false);
				((LinkItem) item).setFont(Fonts.linkFont);
				item.addCommand(new Command(Strings.getInstance().get("IC.open") + " " + s, Command.ITEM, 3));
				item.setItemCommandListener(listener);
				if (logger.debugEnabled) logger.debug("Found hyperlink item: " + item);
			}
		}

		if (item == null) {
			Image image;

			if ((image = ImageLoader.getInstance().load(s)) != null) {
				item = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, null);
				if (logger.debugEnabled) logger.debug("Found image item: " + item);
			}
		}

		if (item == null) {
			final byte[] chars = s.getBytes();
			boolean isNumber = true;

			for (int i = 0; i < chars.length && isNumber; i++) {
				if ((chars[i] < 0x30 || chars[i] > 0x39) && chars[i] != '+' && chars[i] != '-') {
					isNumber = false;
				}
			}

			if (isNumber && s.length() > 7) {
				item = Strings.getInstance().createNumberItem(s + " ", false);
				item.addCommand(new Command(Strings.getInstance().get("IC.use") + " " + s, Command.ITEM, 3));
				item.setItemCommandListener(listener);
				if (logger.debugEnabled) logger.debug("Found number: " + item);
			}
		}

		if (item == null) {
			item = Strings.getInstance().createPlainItem(s + " ", false);
			if (logger.debugEnabled) logger.debug("Found no special item: " + item);
		}

		if (item != null && layout != -1) item.setLayout(layout);

		return item;
	}


	/**
	 * Looks into the text to check for url prefixes, image links and numbers.
	 * @param str the string to check for.
	 * @return <code>true</code> of <code>false</code> depending on whether there's an URL prefix, image link or a number in the text.
	 */
	private static boolean needsSpecialItem(final String str) {
		boolean result = ImageLoader.getInstance().isImageLink(str);

		if (FeatureFlags.getInstance().isEnabled(FeatureFlags.PLAIN_TEXT)) return false;

		if (!result) for (int i = 0; i < urlPrefixes.length && !result; i++) if (str.indexOf(urlPrefixes[i]) != -1) result = true;
		if (!result) {
			final byte[] chars = str.getBytes();
			for (int i = 0; i < chars.length && !result; i++) if (chars[i] > 0x2F && chars[i] < 0x3A) result = true;
		}

		return result;
	}


	private int appendLines(final Form form, final Splitter tokens, final int startIndex, final ItemCommandListener listener, final int layout) {
		LineBuffer b = new LineBuffer();
		b.index = startIndex;

		Item item = null;

		while (tokens.hasMoreTokens()) {
			final String str = tokens.nextToken();
			item = null;
			final String s = str.trim();


			for (int i = 0; i < urlPrefixes.length && item == null; i++) {
				if (s.startsWith(urlPrefixes[i])) {
					b = flushBuffer(form, b, layout);

					item = Strings.getInstance().createLinkItem(s + " ", false);
					item.addCommand(new Command(Strings.getInstance().get("IC.open") + " " + s, Command.ITEM, 3));
					item.setItemCommandListener(listener);
					form.insert(b.index++, item);
				}
			}

			if (item == null) {
				Image image;

				if ((image = ImageLoader.getInstance().load(s)) != null) {
					b = flushBuffer(form, b, layout);
					item = new ImageItem(null, image, ImageItem.LAYOUT_DEFAULT, null);
					form.insert(b.index++, item);
					form.insert(b.index++, Strings.getInstance().getLineBreak());
				}
			}

			if (item == null) {
				final byte[] chars = s.getBytes();
				boolean isNumber = true;

				for (int i = 0; i < chars.length && isNumber; i++) {
					if ((chars[i] < 0x30 || chars[i] > 0x39) && chars[i] != '+' && chars[i] != '-') {
						isNumber = false;
					}
				}

				if (isNumber && s.length() > 7) {
					b = flushBuffer(form, b, layout);

					item = Strings.getInstance().createNumberItem(s + " ", false);
					item.addCommand(new Command(Strings.getInstance().get("IC.use") + " " + s, Command.ITEM, 3));
					item.setItemCommandListener(listener);
					form.insert(b.index++, item);
					if (logger.debugEnabled) logger.debug("Found number: " + item);
				}
			}

			if (item == null) {
				b.text.append(s);
				if (b.text.length() > 0) b.text.append(" ");
			}

			if (item != null && layout != -1) item.setLayout(layout);
		}

		b = flushBuffer(form, b, layout);

		return b.index;
	}

	private LineBuffer flushBuffer(final Form form, final LineBuffer b, final int layout) {
		if (logger.debugEnabled) logger.debug("Str length: " + b.text.length());

		if (b.text.length() > 0) {
			if (logger.debugEnabled) logger.debug("Inserting string[" + b.index + "]: " + b.text);

			final Item plainItem = Strings.getInstance().createPlainItem(b.text.toString(), false);
			if (layout != -1) plainItem.setLayout(layout);
			form.insert(b.index++, plainItem);

			b.text = new StringBuffer();
		}


		return b;
	}


	private static final class LineBuffer {
		public StringBuffer text = new StringBuffer();
		public int index;
	}
}
