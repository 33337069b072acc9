package com.brivotec.checklist;

import java.io.File;

/**
 * A backup file and its position: 0-based batch index for helper databases, 20 + batch number for
 * calendar databases (see BackUpData.importFromSD).
 */
class FilePosHolder {
    final File file;
    final int position;

    FilePosHolder(File file, int position) {
        this.file = file;
        this.position = position;
    }
}
