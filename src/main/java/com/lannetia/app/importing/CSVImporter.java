package com.lannetia.app.importing;

import com.lannetia.app.FLDocument;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lorrerel.graph.Vertex;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file into a document: each row becomes an entity (title, class and annotation
 * columns), or a group when its children column names rows; the connections column names the
 * rows of its predecessors (or successors), which it is connected with. Rows are named by number,
 * the first data row being 1 or 0 as the row basis says; cells name several rows apart by the
 * internal separator. Classes not in the document are added to a domain "Imported".
 */
public class CSVImporter {
	private CSVImporter() {
	}

	/** Adds the file's rows to doc as one undoable step. */
	public static void importInto(FLDocument doc, File file, CSVImportAttributes attrs) throws IOException {
		if (attrs == null)
			attrs = new CSVImportAttributes();
		List<List<String>> rows;
		try (Reader in = Files.newBufferedReader(file.toPath(), attrs.encoding())) {
			rows = parse(in, attrs.separator("separator"));
		}
		if (attrs.hasHeaderRow() && !rows.isEmpty())
			rows.remove(0);
		int title = attrs.column("title.column"), cls = attrs.column("class.column"), note = attrs.column("annotation.column");
		int links = attrs.column("connections.column"), children = attrs.column("children.column");
		char inner = attrs.separator("internal.separator");
		int basis = attrs.rowBasis();
		GraphBuilder b = new GraphBuilder(doc, "Import CSV");
		DomainManager domains = doc.getDomainManager();
		// This is indexed by row, so indexes from rowRefs point straight into it. Blank rows, and
		// groups that are never made, stay null and are skipped wherever they are named.
		Vertex[] made = new Vertex[rows.size()];
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			// A row of blank cells makes nothing, but it keeps its place, so later rows keep their
			// numbers.
			if (String.join("", row).isBlank())
				continue;
			// A row whose children cell is not blank becomes a group and never an entity. It waits
			// until the entities exist.
			if (!cell(row, children).isBlank()) {
				groups.add(i);
				continue;
			}
			EntityClass ec = null;
			String className = cell(row, cls).trim();
			if (!className.isEmpty()) {
				// When no class has this name, a class is created for it.
				ec = domains.entityClassForName(className);
				if (ec == null)
					ec = domains.importEntityClass(new EntityClass(className, null, false));
			}
			made[i] = b.entity(cell(row, title), ec, cell(row, note));
		}
		// A group is made once the groups among its children are made.
		for (boolean progress = true; progress && !groups.isEmpty();) {
			progress = false;
			// This walks a copy, because groups made in this pass are removed from the list.
			for (Integer i : new ArrayList<Integer>(groups)) {
				List<Integer> refs = rowRefs(rows.get(i), children, inner, basis, rows.size());
				// A group that names a pending group waits for a later pass, so the inner group
				// exists before it is added as a member.
				if (refs.stream().anyMatch(groups::contains))
					continue;
				List<Vertex> members = new ArrayList<Vertex>();
				// Named rows that made nothing are left out, and so are repeats.
				for (int r : refs)
					if (made[r] != null && !members.contains(made[r]))
						members.add(made[r]);
				made[i] = b.group(cell(rows.get(i), title), members, cell(rows.get(i), note));
				// i is an Integer, so this removes that value, not the element at position i.
				groups.remove(i);
				progress = true;
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			// Groups take no part in connections, either as the named row or as the naming row.
			if (made[i] == null || b.graph.isGroup(made[i]))
				continue;
			// With successors, the edge runs from this row to each named row; otherwise it runs
			// from the named row to this one.
			for (int r : rowRefs(rows.get(i), links, inner, basis, rows.size()))
				if (made[r] != null && !b.graph.isGroup(made[r]))
					b.graph.connect(attrs.connectsSuccessors() ? made[i] : made[r], attrs.connectsSuccessors() ? made[r] : made[i], null, b.step);
		}
		b.finish();
	}

	private static String cell(List<String> row, int column) {
		return column >= 0 && column < row.size() ? row.get(column) : "";
	}

	/** The row indexes (from 0) a cell names, leaving out those outside the file. */
	static List<Integer> rowRefs(List<String> row, int column, char separator, int basis, int rowCount) {
		List<Integer> result = new ArrayList<Integer>();
		// The separator is quoted because it may be a regex metacharacter such as '|' or '.'.
		for (String ref : cell(row, column).split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
			if (!ref.isBlank()) {
				try {
					// With basis 1, "3" names index 2; with basis 0 it names index 3. Numbers
					// outside the file are dropped.
					int r = Integer.parseInt(ref.trim()) - basis;
					if (r >= 0 && r < rowCount)
						result.add(r);
				} catch (NumberFormatException e) {
					// not a row number: ignored
				}
			}
		}
		return result;
	}

	/**
	 * CSV rows, without a leading byte order mark; a field in double quotes may hold separators,
	 * line breaks and doubled quotes.
	 */
	static List<List<String>> parse(Reader in, char separator) throws IOException {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false, any = false;
		for (int c = in.read(); c >= 0; c = in.read()) {
			// A byte order mark is skipped only as the very first character of the input.
			if (c == '\uFEFF' && rows.isEmpty() && !any)
				continue;
			any = true;
			if (quoted) {
				if (c != '"')
					field.append((char) c);
				else {
					in.mark(1);
					// This reads one character ahead, so the reader must support mark. A doubled
					// quote gives one literal quote; any other character ends quoting and is read
					// again.
					if (in.read() == '"')
						field.append('"');
					else {
						quoted = false;
						in.reset();
					}
				}
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else if (c == separator) {
				row.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				row.add(field.toString());
				field.setLength(0);
				rows.add(row);
				row = new ArrayList<String>();
				any = false;
			} else if (c != '\r') {
				field.append((char) c);
			}
		}
		// A last line without a newline still becomes a row. A final newline adds no empty row.
		if (any) {
			row.add(field.toString());
			rows.add(row);
		}
		return rows;
	}
}
