/*
 * Each object pairs a navigation route string with the title shown for it, and the sealed
 * hierarchy keeps the set of destinations closed so a when over Dest can be exhaustive. Routes are
 * lowercase, hyphenated and unique across the objects.
 */
package com.velvatro.app

/** 所有导航目的地的路由常量 + 标题。 */
sealed class Dest(val route: String, val label: String) {
    // 一级 Tab 目的地
    data object Home : Dest("home", "课表")
    data object Courses : Dest("courses", "课程")
    data object Exams : Dest("exams", "考研题库")
    data object More : Dest("more", "更多")

    // 学习工具与功能页
    data object Knowledge : Dest("knowledge", "知识库")
    data object AiChat : Dest("ai-chat", "AI 对话")
    data object Planner : Dest("planner", "今天")
    data object AppUpdate : Dest("app-update", "应用更新")
    data object Vocabulary : Dest("vocabulary", "词汇学习")
    data object VocabularyFlashcards : Dest("vocabulary-flashcards", "单词卡")
    data object VocabularyWordbook : Dest("vocabulary-wordbook", "生词本")
    data object PaperStudy : Dest("paper-study", "论文学习")
    data object ClassCircle : Dest("class-circle", "群聊")
    data object MathLab : Dest("math-lab", "数学实验室")
    data object Account : Dest("account", "账号")

    // 详情/子页
    data object CourseDetail : Dest("course/{id}", "编辑课程")
    data object NoteList : Dest("notes/{courseId}", "笔记")
    data object NoteDetail : Dest("note/{courseId}/{noteId}", "编辑笔记")
    data object AllNotes : Dest("all-notes", "本地笔记")
    data object Import : Dest("import", "导入")
    data object Settings : Dest("settings", "设置")
    data object Notices : Dest("notices", "通知公告")
    data object Admin : Dest("admin", "管理控制台")
    data object CampusRun : Dest("campus-run", "校园跑")
    data object Review : Dest("review", "复习闯关")
    /**
     * Takes both a course id and a note id, like the NoteDetail pattern but with a different
     * prefix.
     */
    data object Handwriting : Dest("handwriting/{courseId}/{noteId}", "全屏手写板")
}
