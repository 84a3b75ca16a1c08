package ua.ixtedex.reminders
