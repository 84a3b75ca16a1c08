package ua.ixtedex.data

import com.google.android.gms.tasks.Task

/** A new event's client-side id together with its pending write. */
data class EventWrite(val id: String, val task: Task<Void>)
