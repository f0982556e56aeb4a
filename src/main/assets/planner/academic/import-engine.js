/*
 * Reads the timetable of the academic page open in AcademicBrowserActivity. read() returns the
 * page's tables as rows of cell texts, with its address, title and headings, or, when no table is
 * found, the hints the activity turns into a message: a login form, a cross-site frame, and how many
 * weekday headers, period labels and course cards were seen.
 */
var ClassNoteAcademicEngine = (function () {
  function text(node) {
    return (node.innerText || node.textContent || '').replace(/\u00a0/g, ' ').trim();
  }

  // The document itself and every same-origin frame; a frame that cannot be read marks frameBlocked.
  function documents() {
    var found = [document], blocked = false;
    var frames = document.querySelectorAll('iframe, frame');
    for (var i = 0; i < frames.length; i++) {
      try {
        var inner = frames[i].contentDocument;
        if (inner && inner.body) found.push(inner); else blocked = true;
      } catch (e) {
        blocked = true;
      }
    }
    return { list: found, blocked: blocked };
  }

  function read() {
    var docs = documents();
    var tables = [], headings = [], hasLoginForm = false, tableCount = 0;
    var layout = { weekdayHeaders: 0, periodLabels: 0, courseCards: 0 };
    docs.list.forEach(function (doc) {
      if (doc.querySelector('input[type=password]')) hasLoginForm = true;
      doc.querySelectorAll('h1, h2, h3, caption').forEach(function (h) {
        var value = text(h);
        if (value) headings.push(value);
      });
      doc.querySelectorAll('table').forEach(function (table) {
        tableCount++;
        var rows = [];
        Array.prototype.forEach.call(table.rows, function (row) {
          var cells = [];
          Array.prototype.forEach.call(row.cells, function (cell) {
            var value = text(cell);
            if (/^(星期|周)[一二三四五六日天]$/.test(value)) layout.weekdayHeaders++;
            if (/^第?\s*\d{1,2}\s*(-\s*\d{1,2}\s*)?节$/.test(value)) layout.periodLabels++;
            if (value.length > 4 && /节|周/.test(value)) layout.courseCards++;
            // A cell spanning several columns is repeated, so every row keeps the same width.
            for (var span = 0; span < Math.max(1, cell.colSpan || 1); span++) cells.push(value);
          });
          if (cells.some(function (c) { return c; })) rows.push(cells);
        });
        if (rows.length > 1) tables.push(rows);
      });
    });
    return {
      url: location.href,
      signature: document.title,
      headings: headings,
      tables: tables,
      tableCount: tableCount,
      hasLoginForm: hasLoginForm && tables.length === 0,
      frameBlocked: docs.blocked && tables.length === 0,
      layout: layout
    };
  }

  return { read: read };
})();
