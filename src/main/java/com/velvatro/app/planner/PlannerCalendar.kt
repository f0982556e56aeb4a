/*
 * Mirrors the planner's courses, open tasks and teaching weeks into local Android calendars owned
 * by an account built from the signed-in user id. autoSync hashes the snapshot revisions and task
 * list, and only calls sync when that hash differs from the one stored after the last full sync.
 * sync loads this account's calendars and events once. syncCalendar and syncEvent then update or
 * insert rows by stable string keys and record every key they write. Unwritten events inside the
 * semester range are deleted afterwards.
 */
package com.velvatro.app.planner

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.velvatro.app.data.cloud.CloudSession
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object PlannerCalendar {
  /**
   * Enablement is stored per user id, so a newly signed-in user starts disabled until enable runs
   * for them.
   */
  fun enabled(context: Context) = context.getSharedPreferences("planner-calendar",Context.MODE_PRIVATE).getBoolean("enabled-${CloudSession(context).userId}",false)
  fun enable(context: Context) = context.getSharedPreferences("planner-calendar",Context.MODE_PRIVATE).edit().putBoolean("enabled-${CloudSession(context).userId}",true).apply()

  /**
   * Missing revisions or a missing task list become the text "null" in the joined string, so their
   * absence still changes the hash.
   */
  private fun fingerprint(context: Context): String {
    val snapshot = PlannerSnapshot.read(context)
    val tasks = PlannerSnapshot.read(context,"tasks")?.optJSONArray("tasks")
    val source = listOf(
      snapshot?.optJSONObject("personal")?.optLong("revision"),
      snapshot?.optJSONObject("planner")?.optLong("revision"),
      tasks?.toString()
    ).joinToString("|")
    return MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
  }

  @Synchronized fun autoSync(context: Context) {
    if(!enabled(context))return
    val preferences=context.getSharedPreferences("planner-calendar",Context.MODE_PRIVATE)
    val key="fingerprint-${CloudSession(context).userId}"
    // An unchanged fingerprint skips the rewrite but still hides calendars whose semester has
    // ended since the last run.
    if(preferences.getString(key,"")==fingerprint(context)){hideExpired(context);return}
    // Failures such as missing permission, no snapshot or an account switch are swallowed here;
    // since the fingerprint is only saved at the end of sync, the next call retries.
    runCatching{sync(context)}
  }

  // 结束日期（cal_sync1）早于今天的本地日历会被隐藏，日历数据仍保留。
  fun hideExpired(context: Context) {
    if(!enabled(context))return
    if(ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_CALENDAR)!=PackageManager.PERMISSION_GRANTED)return
    // Must match the account string built in sync, otherwise none of the app's calendars are
    // found.
    val account="ClassNote:${CloudSession(context).userId.orEmpty()}"
    @Suppress("MissingPermission")
    runCatching{
      context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI,arrayOf(CalendarContract.Calendars._ID,CalendarContract.Calendars.CAL_SYNC1),"${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.ACCOUNT_TYPE}=?",arrayOf(account,CalendarContract.ACCOUNT_TYPE_LOCAL),null)?.use{
        while(it.moveToNext()){
          // Calendars without a stored end date are skipped and stay visible.
          val end=it.getString(1)?.takeIf{it.isNotBlank()}?:continue
          // Dates are ISO yyyy-MM-dd strings, so string comparison orders them by date; a calendar
          // ending today stays visible.
          if(end<LocalDate.now().toString())context.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI,it.getLong(0)),ContentValues().apply{put(CalendarContract.Calendars.VISIBLE,0)},null,null)
        }
      }
    }
  }

  // 把课程、待办和教学周写入本应用账号下的本地日历，返回写入的事件数。
  @Synchronized fun sync(context: Context): Int {
    val writePermission=ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_CALENDAR)==PackageManager.PERMISSION_GRANTED
    val readPermission=ContextCompat.checkSelfPermission(context,Manifest.permission.READ_CALENDAR)==PackageManager.PERMISSION_GRANTED
    // Read permission is needed too, because existing events are queried to match keys before
    // writing.
    if(!writePermission||!readPermission)error("请先授予日历权限")
    val snapshot=PlannerSnapshot.read(context)?:error("请先联网读取课表")
    val tasksPayload=PlannerSnapshot.read(context,"tasks")
    val tasks=tasksPayload?.optJSONArray("tasks")?:JSONArray()
    val userId=CloudSession(context).userId
    val fingerprint=fingerprint(context)
    // getJSONObject throws if personal, schedule or meta is missing, which aborts the sync.
    val meta=snapshot.getJSONObject("personal").getJSONObject("schedule").getJSONObject("meta")
    // startDate rewinds to the Monday of the first week, so a Wednesday (value 3) moves back two
    // days. totalWeeks defaults to 18 and is clamped to 1..60. A missing or unparseable endDate
    // becomes the Sunday of the last week; for example, 18 weeks gives startDate plus 125 days.
    val firstWeek=LocalDate.parse(meta.getString("startDate"));val startDate=firstWeek.minusDays((firstWeek.dayOfWeek.value-1).toLong());val activeWeeks=meta.optInt("totalWeeks",18).coerceIn(1,60);val endDate=runCatching{LocalDate.parse(meta.optString("endDate"))}.getOrElse{startDate.plusWeeks(activeWeeks.toLong()).minusDays(1)}
    val resolver=context.contentResolver
    val account="ClassNote:${CloudSession(context).userId.orEmpty()}"
    // Maps each calendar's NAME, the key passed to syncCalendar, to its row id; syncCalendar adds
    // newly created calendars to this same map.
    val calendars=LinkedHashMap<String,Long>()
    resolver.query(CalendarContract.Calendars.CONTENT_URI,arrayOf(CalendarContract.Calendars._ID,CalendarContract.Calendars.NAME),"${CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${CalendarContract.Calendars.ACCOUNT_TYPE}=?",arrayOf(account,CalendarContract.ACCOUNT_TYPE_LOCAL),null)?.use{
      while(it.moveToNext())calendars[it.getString(1)]=it.getLong(0)
    }
    // Maps each event's SYNC_DATA1 key to its row id across all this account's calendars; if two
    // events share a key, the later one read wins.
    val existing=LinkedHashMap<String,Long>()
    calendars.values.forEach{id->
      resolver.query(CalendarContract.Events.CONTENT_URI,arrayOf(CalendarContract.Events._ID,CalendarContract.Events.SYNC_DATA1),"${CalendarContract.Events.CALENDAR_ID}=?",arrayOf(id.toString()),null)?.use{
        while(it.moveToNext())it.getString(1)?.let{key->existing[key]=it.getLong(0)}
      }
    }
    val counter=Ref.IntRef()
    // Keys written in this run; any key in existing that is missing here is a deletion candidate.
    val active=mutableSetOf<String>()
    val zone=ZoneId.of("Asia/Shanghai")
    // 每个课程实例单独写成一个事件。
    for(offset in 0 until activeWeeks*7){
      val date=startDate.plusDays(offset.toLong())
      PlannerSnapshot.occurrences(snapshot,date,true).forEach{item->
        if(item.start.isBlank()||item.end.isBlank())return@forEach
        val course=item.course
        // A leading # is added when missing; unparseable colors fall back to a fixed default.
        val color=runCatching{
          val raw=course.optString("color");Color.parseColor(if(raw.startsWith("#"))raw else "#$raw")
        }.getOrDefault(0xFF799766.toInt())
        // Each course gets its own calendar keyed by semester and course id, so a new semester
        // creates new calendars.
        val scheduleCalendar=syncCalendar(context,userId,calendars,resolver,account,endDate,"course:${meta.optString("semester")}:${course.getString("id")}",course.getString("name"),color)
        // Muted, cancelled, leave or holiday occurrences get reminder 0, which makes syncEvent
        // drop any alarm.
        val reminder=if(item.muted||item.status in listOf("cancelled","leave")||item.holiday)0 else item.details.optInt("reminderMinutes")
        // The key combines course id and date, so a course keeps one event per day; times are read
        // in Asia/Shanghai whatever the device zone.
        syncEvent(context,userId,existing,resolver,active,counter,account,scheduleCalendar,"course:${course.getString("id")}:$date",item.title,listOf(course.optString("location"),course.optString("teacher"),"教师电话：${item.details.optString("phone")}","第${item.week}周").joinToString("\n"),date.atTime(LocalTime.parse(item.start)).atZone(zone).toInstant().toEpochMilli(),date.atTime(LocalTime.parse(item.end)).atZone(zone).toInstant().toEpochMilli(),reminder)
      }
    }
    for(index in 0 until tasks.length()){
      val task=tasks.getJSONObject(index)
      // Done tasks are never marked active, so the cleanup pass deletes their old events if they
      // fall in range.
      if(task.optString("status")=="done")continue
      val due=task.optString("due");if(due.isBlank())continue
      val category=if(task.optString("kind")=="exam")"考试" else "作业与待办"
      val taskCalendar=syncCalendar(context,userId,calendars,resolver,account,endDate,"tasks:$category",category,0xFFC09459.toInt())
      // A task without dueTime defaults to 18:00.
      val date=LocalDate.parse(task.getString("due"));val time=task.optString("dueTime").ifBlank{"18:00"}
      val start=date.atTime(LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli()
      // Task events last 900000 ms, fifteen minutes.
      syncEvent(context,userId,existing,resolver,active,counter,account,taskCalendar,"task:${task.getString("id")}",task.getString("title"),task.optString("course")+"\n"+task.optString("detail"),start,start+900000,task.optInt("reminderMinutes"))
    }
    val weekCalendar=syncCalendar(context,userId,calendars,resolver,account,endDate,"weeks:${meta.optString("semester")}","教学周次",0xFF899D74.toInt())
    for(week in 1..activeWeeks){
      // All-day rows start at UTC midnight and span 86400000 ms, one day, as the calendar provider
      // expects for all-day events.
      val start=startDate.plusWeeks((week-1).toLong()).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli()
      // The key includes startDate, so moving the semester start writes new week events and leaves
      // the old ones to the cleanup pass.
      syncEvent(context,userId,existing,resolver,active,counter,account,weekCalendar,"week:$startDate:$week","第${week}教学周","",start,start+86400000,0,true)
    }
    existing.forEach{(key,id)->
      if(key in active)return@forEach
      val start=resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,id),arrayOf(CalendarContract.Events.DTSTART),null,null,null)?.use{if(it.moveToFirst())it.getLong(0)else null}
      // Only stale events starting between the first Monday and the day after endDate are deleted;
      // earlier or later ones, and events with no readable start, are kept.
      val inDerivedRange=start!=null&&start>=startDate.atStartOfDay(zone).toInstant().toEpochMilli()&&start<=endDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
      // The sync-adapter URI makes the provider remove the row outright instead of only flagging
      // it deleted.
      if(inDerivedRange)resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,id).syncAdapter(account),null,null)
    }
    // Saved only after every write succeeded, so an aborted run keeps the old fingerprint and
    // autoSync retries.
    context.getSharedPreferences("planner-calendar",Context.MODE_PRIVATE).edit().putString("fingerprint-$userId",fingerprint).apply()
    // 同步完成后隐藏已过期的日历。
    hideExpired(context)
    // Counts every event written, updated or inserted, including the week markers.
    return counter.element
  }

  /**
   * Tags a URI as a sync-adapter call for this local account, which the provider requires before
   * it accepts calendar creation and sync columns such as SYNC_DATA1 and CAL_SYNC1.
   */
  private fun Uri.syncAdapter(account: String) = buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,account).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL).build()

  /**
   * Returns the row id of the calendar named key and creates it if absent; semesterEnd goes into
   * CAL_SYNC1, where hideExpired reads it.
   */
  @SuppressLint("MissingPermission")
  private fun syncCalendar(context: Context,userId: String?,calendars:MutableMap<String,Long>,resolver:ContentResolver,account:String,semesterEnd:LocalDate,key:String,name:String,color:Int):Long{
    // Stops the whole sync if the signed-in user changed mid-run, so one user's data never lands
    // in another's account.
    if(CloudSession(context).userId!=userId)error("账号已切换，停止同步")
    calendars[key]?.let{
      // Visibility is recomputed on every run, so a calendar is shown until semesterEnd and hidden
      // after it.
      resolver.update(CalendarContract.Calendars.CONTENT_URI.syncAdapter(account),ContentValues().apply{put(CalendarContract.Calendars.VISIBLE,if(LocalDate.now()<=semesterEnd)1 else 0);put(CalendarContract.Calendars.SYNC_EVENTS,1)},"${CalendarContract.Calendars._ID}=?",arrayOf(it.toString()))
      return it
    }
    val values=ContentValues().apply{
      put(CalendarContract.Calendars.ACCOUNT_NAME,account);put(CalendarContract.Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL);put(CalendarContract.Calendars.NAME,key);put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,"课记 · $name");put(CalendarContract.Calendars.CALENDAR_COLOR,color);put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_OWNER);put(CalendarContract.Calendars.OWNER_ACCOUNT,account);put(CalendarContract.Calendars.CALENDAR_TIME_ZONE,"Asia/Shanghai");put(CalendarContract.Calendars.VISIBLE,if(LocalDate.now()<=semesterEnd)1 else 0);put(CalendarContract.Calendars.SYNC_EVENTS,1);put(CalendarContract.Calendars.CAL_SYNC1,semesterEnd.toString())
    }
    // A null insert result means the provider refused the calendar, and the sync stops.
    val id=resolver.insert(CalendarContract.Calendars.CONTENT_URI.syncAdapter(account),values)?.let{ContentUris.parseId(it)}?:error("系统日历不支持创建本地日历")
    calendars[key]=id
    return id
  }

  /**
   * Writes one event by key, replaces its reminders and records the key as active.
   */
  @SuppressLint("MissingPermission")
  private fun syncEvent(context: Context,userId: String?,existing:MutableMap<String,Long>,resolver:ContentResolver,active:MutableSet<String>,counter:Ref.IntRef,account:String,calendarId:Long,key:String,title:String,description:String,start:Long,end:Long,reminder:Int,allDay:Boolean=false){
    if(CloudSession(context).userId!=userId)error("账号已切换，停止同步")
    val values=ContentValues().apply{
      put(CalendarContract.Events.CALENDAR_ID,calendarId);put(CalendarContract.Events.TITLE,title);put(CalendarContract.Events.DESCRIPTION,description);put(CalendarContract.Events.DTSTART,start);put(CalendarContract.Events.DTEND,end);put(CalendarContract.Events.EVENT_TIMEZONE,if(allDay)"UTC" else "Asia/Shanghai");put(CalendarContract.Events.ALL_DAY,if(allDay)1 else 0);put(CalendarContract.Events.SYNC_DATA1,key);put(CalendarContract.Events.HAS_ALARM,if(reminder>0)1 else 0)
    }
    // Known keys are updated in place, so event ids stay stable; unknown keys insert a new row.
    val id=existing[key]?.also{resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,it).syncAdapter(account),values,null,null)} ?: run{
      val uri=CalendarContract.Events.CONTENT_URI.syncAdapter(account)
      ContentUris.parseId(resolver.insert(uri,values)?:error("无法保存日历事件"))
    }
    // Old reminders are cleared first, so a changed or zero reminder never leaves a stale alert.
    resolver.delete(CalendarContract.Reminders.CONTENT_URI,"${CalendarContract.Reminders.EVENT_ID}=?",arrayOf(id.toString()))
    if(reminder>0)resolver.insert(CalendarContract.Reminders.CONTENT_URI,ContentValues().apply{put(CalendarContract.Reminders.EVENT_ID,id);put(CalendarContract.Reminders.MINUTES,reminder);put(CalendarContract.Reminders.METHOD,CalendarContract.Reminders.METHOD_ALERT)})
    // Marking the key active protects its event from the deletion pass in sync.
    active+=key;counter.element++
  }
}
