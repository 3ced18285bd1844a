/*
 * Blocks until a PagingDataPresenter fed with the first PagingData that the flowable emits reports
 * its refresh as NotLoading, then returns the items its snapshot holds. Collection runs on
 * Dispatchers.Default and is cancelled in every case. If the refresh has not settled within ten
 * seconds, the call ends in a timeout exception.
 */
@file:JvmName("PagingFirstPage")

package com.garvidor.library

import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import io.reactivex.Flowable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * What a list bound to the flowable shows once its first load ends: the items of the first page.
 */
fun <T : Any> firstPage(flowable: Flowable<PagingData<T>>): List<T> = runBlocking {
    val presenter = object : PagingDataPresenter<T>(Dispatchers.Unconfined) {
        // Page events are dropped; only the load states and the snapshot are read.
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {}
    }
    val collecting = launch(Dispatchers.Default) { presenter.collectFrom(flowable.awaitFirst()) }
    try {
        withTimeout(10_000) {
            presenter.loadStateFlow.first { it?.refresh is LoadState.NotLoading }
        }
        presenter.snapshot().items
    } finally {
        collecting.cancel()
    }
}
