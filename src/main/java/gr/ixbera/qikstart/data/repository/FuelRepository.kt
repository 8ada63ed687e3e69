/*
 * Passes fuel-fill reads, saves and deletes through to the fuel DAO, and turns stored entries into
 * consumption summaries. Entities are copied into domain FuelFill values before
 * FuelConsumption.summarise runs, so the summarising code works without database types.
 */
package gr.ixbera.qikstart.data.repository

import gr.ixbera.qikstart.data.local.FuelDao
import gr.ixbera.qikstart.data.local.FuelEntryEntity
import gr.ixbera.qikstart.domain.fuel.FuelConsumption
import gr.ixbera.qikstart.domain.fuel.FuelFill
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FuelRepository(private val fuel: FuelDao) {

    fun observeAll(): Flow<List<FuelEntryEntity>> = fuel.observeAll()

    suspend fun latest(): FuelEntryEntity? = fuel.latest()

    suspend fun allOnce(): List<FuelEntryEntity> = fuel.allOnce()

    suspend fun add(entry: FuelEntryEntity): Long = fuel.upsert(entry)

    suspend fun remove(entry: FuelEntryEntity) {
        fuel.delete(entry)
    }

    /**
     * Copies each entity field by field into a FuelFill, keeping list order, then summarises; an
     * empty list goes straight to summarise.
     */
    fun consumptionOf(entries: List<FuelEntryEntity>): FuelConsumption.Summary =
        FuelConsumption.summarise(entries.map {
            FuelFill(it.id, it.filledAtEpochMs, it.odometerKm, it.litres, it.pricePerLitre, it.totalCost, it.isFullTank)
        })

    /** All fills paired with their consumption summary. */
    fun observeAndSummarise(): Flow<Pair<List<FuelEntryEntity>, FuelConsumption.Summary>> =
        fuel.observeAll().map { it to consumptionOf(it) }
}
