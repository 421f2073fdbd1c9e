/*
 * Sits between the history UI and NapDao. The log list is read through a shared StateFlow. Delete
 * and update requests launch in viewModelScope and return at once, so callers never wait for the
 * write, and unfinished writes are cancelled when the ViewModel is cleared. Factory passes the DAO
 * in, because the default provider cannot supply constructor arguments.
 */
package com.example.thrunap.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.thrunap.data.local.NapDao
import com.example.thrunap.data.local.NapLog
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(private val napDao: NapDao) : ViewModel() {

    /**
     * Collection starts at construction and lasts until the scope ends, even with no subscribers;
     * emptyList() is exposed until the DAO first emits.
     */
    val allNapLogs: StateFlow<List<NapLog>> =
        napDao.getAllNapLogs()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )

    fun deleteLog(id: Long) {
        viewModelScope.launch {
            napDao.deleteNapLogById(id)
        }
    }

    fun deleteLogs(ids: List<Long>) {
        viewModelScope.launch {
            napDao.deleteNapLogsByIds(ids)
        }
    }

    /**
     * Suspends instead of launching, so the caller awaits the log, or null.
     */
    suspend fun getLogById(id: Long): NapLog? {
        return napDao.getNapLogById(id)
    }

    fun updateLog(log: NapLog) {
        viewModelScope.launch {
            napDao.insertNapLog(log)
        }
    }

    class Factory(private val napDao: NapDao) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
                return HistoryViewModel(napDao) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
