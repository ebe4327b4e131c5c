package com.talnora.android.followme.Template;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Block template: blocks are marked with <!-- BEGIN: name --> and <!-- END: name --> and may nest;
 * {NAME} placeholders take assigned values. parse("a.b") renders block b of a with the current
 * values and appends the result to its buffer; the parent takes the buffered text in the child's
 * place when it is parsed, which empties the child's buffer again. out() returns main's buffer.
 */
public class Template {
	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.\\-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z0-9_]+)\\}");

	/** Parts of a block: literal text, a variable name (Var) or a child block path (Child). */
	private static class Var {
		final String name;
		Var(String name) { this.name = name; }
	}

	private static class Child {
		final String path;
		Child(String path) { this.path = path; }
	}

	private final Map<String, List<Object>> blocks = new HashMap<String, List<Object>>();
	private final Map<String, List<String>> children = new HashMap<String, List<String>>();
	private final Map<String, StringBuilder> parsed = new HashMap<String, StringBuilder>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String src) {
		load(src == null ? "" : src);
	}

	public Template(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) != -1; ) {
			sb.append(buf, 0, n);
		}
		reader.close();
		load(sb.toString());
	}

	private void load(String src) {
		Matcher m = MARKER.matcher(src);
		// A source without blocks is one implicit main block.
		boolean implicitMain = !m.find() || !"BEGIN".equals(m.group(1)) || !"main".equals(m.group(2));
		m.reset();
		List<String> stack = new ArrayList<String>();
		if (implicitMain) {
			stack.add("main");
			openBlock("main");
		}
		int pos = 0;
		while (m.find()) {
			if (!stack.isEmpty()) {
				addText(stack.get(stack.size() - 1), src.substring(pos, m.start()));
			}
			pos = m.end();
			if ("BEGIN".equals(m.group(1))) {
				String path = stack.isEmpty() ? m.group(2) : stack.get(stack.size() - 1) + "." + m.group(2);
				if (!stack.isEmpty()) {
					String parent = stack.get(stack.size() - 1);
					blocks.get(parent).add(new Child(path));
					children.get(parent).add(path);
				}
				openBlock(path);
				stack.add(path);
			} else if (!stack.isEmpty() && !(implicitMain && stack.size() == 1)) {
				stack.remove(stack.size() - 1);
			}
		}
		if (!stack.isEmpty()) {
			addText(stack.get(stack.size() - 1), src.substring(pos));
		}
	}

	private void openBlock(String path) {
		blocks.put(path, new ArrayList<Object>());
		children.put(path, new ArrayList<String>());
	}

	private void addText(String path, String text) {
		List<Object> parts = blocks.get(path);
		Matcher m = VARIABLE.matcher(text);
		int pos = 0;
		while (m.find()) {
			parts.add(text.substring(pos, m.start()));
			parts.add(new Var(m.group(1)));
			pos = m.end();
		}
		parts.add(text.substring(pos));
	}

	public void assign(String name, String value) {
		vars.put(name, value == null ? "" : value);
	}

	/** Renders the block at the full dotted path; an unknown path does nothing. */
	public void parse(String blockPath) {
		List<Object> parts = blocks.get(blockPath);
		if (parts == null) {
			return;
		}
		StringBuilder out = parsed.get(blockPath);
		if (out == null) {
			out = new StringBuilder();
			parsed.put(blockPath, out);
		}
		for (Object part : parts) {
			if (part instanceof Var) {
				String value = vars.get(((Var) part).name);
				if (value != null) {
					out.append(value);
				}
			} else if (part instanceof Child) {
				StringBuilder child = parsed.get(((Child) part).path);
				if (child != null) {
					out.append(child);
				}
			} else {
				out.append((String) part);
			}
		}
		for (String child : children.get(blockPath)) {
			parsed.remove(child);
		}
	}

	public String out() {
		if (!parsed.containsKey("main")) {
			parse("main");
		}
		StringBuilder main = parsed.get("main");
		return main == null ? "" : main.toString();
	}
}
