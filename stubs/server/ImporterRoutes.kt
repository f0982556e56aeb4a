/*
 * Stands for the cloud server's copy of the national school directory that the import screen's
 * school picker refreshes from (NationalSchools.refresh):
 *   GET /academic/school-directory.json (plain, outside /api/) -> the directory the app bundles in
 *       src/main/assets/school-directory.json, so ids and names match the bundled one
 */
package stubs.server

import java.io.File

internal fun importerRoutes(server: ClassNoteServer) {
    server.routes.file("/academic/school-directory\\.json") {
        "application/json" to File(server.dataDir, "../../src/main/assets/school-directory.json").readBytes()
    }
}
