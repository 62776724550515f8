/*
 * Holds constant message templates, most of them prefixed with the component they describe. Each
 * %s and %d placeholder is filled in order from the format arguments. A %d slot needs an integral
 * value, and String.format throws if it gets another type.
 */
package com.lanberix.streamline.data.constants

object StringKeys {
    const val add_job_to_storage_entity = "Add job to storage %s"
    const val remove_job_from_storage_entity = "Remove job from storage %s"
    const val clear_jobs_storage = "Clear jobs storage"
    const val downloads_repository_make_waiting_ids = "Downloads repository: make waiting %s"
    const val downloads_repository_save_download = "Downloads repository: save %s"
    const val downloads_repository_save_all_downloads = "Downloads repository: save all %s"
    /**
     * Takes two %s arguments: the file name first, then the server file name.
     */
    const val downloads_repository_delete_by_file_name_server_file_name = "Downloads repository: delete by file name %s %s"
    /**
     * Needs four arguments in this order: job text, params text, then two integral values for
     * startAt and interval.
     */
    const val job_manager_enqueue_job = "Job manager: enqueue job: %s with params: %s, startAt: %d, interval: %d"
    /**
     * Has no placeholders, so it can be shown as is without formatting.
     */
    const val wrong_response_from_server = "Wrong response from server"
    const val remove_job_from_storage_by_id_and_group_id = "Remove job from storage by id %d, groupId %d"
    const val remove_all_jobs_by_group_id_from_storage = "Remove all jobs by group %d from storage"
    const val job_manager_job_by_id_id_group_group_id_cancelled = "Job manager: job by id %d, group %d cancelled"
    const val job_manager_job_was_already_removed = "Job manager: job by id %d, group %d was already removed"
    const val job_manager_cancel_jobs_by_group_group_id = "Job manager: cancel jobs by group %d"
    const val job_manager_job_cleaning_up = "Job manager: Cleaning up stale job %d, with group %d"
    /**
     * Argument order is the delay in milliseconds, then the job id, then the group.
     */
    const val job_manager_set_initial_delay_start_delay_for_job = "Job manager: set initial delay %d millis for job %d, with group %d"
    const val job_manager_job_with_same_hash_is_already_scheduled = "Job manager: job with same hash is already scheduled: %s, ignore"
    const val job_manager_cancel_job_if_started_by_id_id_group_group_id = "Job manager: cancel job if started by id %d, group %d"
    const val job_manager_cancel_all_jobs = "Job manager: cancel all jobs"
}
