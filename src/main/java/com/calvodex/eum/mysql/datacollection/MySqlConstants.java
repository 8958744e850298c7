/*
 * Holds one static lookup table that turns MySQL server variable names, written lowercase with
 * underscores, into CamelCase attribute names. Several keys share one value, so two spellings of a
 * setting give the same attribute. A few keys are put twice, and the last put decides what a
 * lookup returns. The table is filled once, when the class is loaded.
 */
package com.calvodex.eum.mysql.datacollection;

import java.util.HashMap;

public class MySqlConstants {

	/**
	 * Double-brace initialization: the outer braces make an anonymous HashMap subclass and the
	 * inner braces are its instance initializer, so every put below runs once, in source order,
	 * when the field is set up. Lookups are exact and case-sensitive, so a name must be given
	 * lowercase with underscores. For example, get("max_connections") gives "MaxConnections",
	 * while a name not listed gives null. The map stays mutable, so a put made anywhere else
	 * changes it for every reader.
	 */
	public static final HashMap<String, String> CONFIG_ATTR = new HashMap<String, String>(){{

		put("auto_increment_increment",			"AutoIncrementIncrement");
		put("auto_increment_offset", 			"AutoIncrementOffset");
		put("automatic_sp_privileges",		 	"AutomaticSpPrivileges");
		put("back_log", 						"BackLog");
		put("basedir", 							"BaseDir");
		// This key and the next both map to BigTables, so either variable name gives the same
		// attribute, and a reader cannot tell from the value which name was present.
		put("sql_big_tables", 					"BigTables");
		put("big_tables", 						"BigTables");
		put("binlog_cache_size", 				"BinlogCacheSize");
		put("bulk_insert_buffer_size", 			"BulkInsertBufferSize");
		put("connect_timeout", 					"ConnectTimeout");
		put("datadir", 							"DataDir");
		// storage_engine and default_storage_engine share DefaultStorageEngine.
		put("storage_engine", 					"DefaultStorageEngine");
		put("default_storage_engine", 			"DefaultStorageEngine");
		put("delay_key_write", 					"DelayKeyWrite");
		put("delayed_insert_limit", 			"DelayedInsertLimit");
		put("delayed_insert_timeout", 			"DelayedInsertTimeout");
		put("delayed_queue_size", 				"DelayedQueueSize");
		put("expire_logs_days", 				"ExpireLogsDays");
		// log and general_log both become GeneralLog, while general_log_file keeps an attribute of
		// its own.
		put("log", 								"GeneralLog");
		put("general_log", 						"GeneralLog");
		put("general_log_file", 				"GeneralLogFile");
		put("hostname", 						"HostName");
		put("identity", 						"Identity");
		put("init_slave", 						"InitSlave");
		put("innodb_additional_mem_pool_size", 	"InnodbAdditionalMemPoolSize");
		put("innodb_autoinc_lock_mode", 		"InnodbAutoincLockMode");
		put("innodb_buffer_pool_size", 			"InnodbBufferPoolSize");
		put("innodb_data_file_path", 			"InnodbDataFilePath");
		put("innodb_data_home_dir", 			"InnodbDataHomeDir");
		put("innodb_io_capacity", 				"InnodbIoCapacity");
		put("innodb_lock_wait_timeout", 		"InnodbLockWaitTimeout");
		put("innodb_log_buffer_size", 			"InnodbLogBufferSize");
		put("innodb_log_file_size", 			"InnodbLogFileSize");
		put("innodb_log_group_home_dir", 		"InnodbLogGroupHomeDir");
		put("interactive_timeout", 				"InteractiveTimeout");
		put("join_buffer_size", 				"JoinBufferSize");
		put("key_buffer_size", 					"KeyBufferSize");
		put("key_cache_age_threshold", 			"KeyCacheAgeThreshold");
		put("key_cache_block_size", 			"KeyCacheBlockSize");
		put("key_cache_division_limit", 		"KeyCacheDivisionLimit");
		put("large_page_size", 					"LargePageSize");
		put("large_pages", 						"LargePages");
		put("lock_wait_timeout", 				"LockWaitTimeout");
		put("locked_in_memory", 				"LockedInMemory");
		put("log_error", 						"LogError");
		put("log_output", 						"LogOutput");
		put("log_queries_not_using_indexes", 	"LogQueriesNotUsingIndexes");
		put("log_slave_updates", 				"LogSlaveUpdates");
		// log_slow_queries and slow_query_log both give LogSlowQueries, unlike
		// slow_query_log_file, which has its own name.
		put("log_slow_queries", 				"LogSlowQueries");
		put("slow_query_log", 					"LogSlowQueries");
		put("slow_query_log_file", 				"SlowQueryLogFile");
		put("log_warnings", 					"LogWarnings");
		put("long_query_time", 					"LongQueryTime");
		put("max_allowed_packet", 				"MaxAllowedPacket");
		put("max_binlog_cache_size", 			"MaxBinlogCacheSize");
		put("max_binlog_size", 					"MaxBinlogSize");
		put("max_connect_errors", 				"MaxConnectErrors");
		put("max_connections", 					"MaxConnections");
		put("max_delayed_threads", 				"MaxDelayedThreads");
		put("max_error_count", 					"MaxErrorCount");
		put("max_heap_table_size", 				"MaxHeapTableSize");
		put("max_insert_delayed_threads", 		"MaxInsertDelayedThreads");
		put("max_join_size", 					"MaxJoinSize");
		put("max_sp_recursion_depth", 			"MaxSpRecursionDepth");
		put("max_user_connections", 			"MaxUserConnections");
		put("max_write_lock_count", 			"MaxWriteLockCount");
		put("memlock", 							"MemLock");
		put("port", 							"Port");
		put("preload_buffer_size", 				"PreloadBufferSize");
		put("profiling", 						"Profiling");
		put("profiling_history_size", 			"ProfilingHistorySize");
		put("query_alloc_block_size", 			"QueryAllocBlockSize");
		put("query_cache_limit", 				"QueryCacheLimit");
		put("query_cache_size", 				"QueryCacheSize");
		put("query_cache_type", 				"QueryCacheType");
		put("query_prealloc_size", 				"QueryPreallocSize");
		put("range_alloc_block_size", 			"RangeAllocBlockSize");
		put("read_buffer_size", 				"ReadBufferSize");
		put("read_rnd_buffer_size", 			"ReadRndBufferSize");
		put("server_id", 						"ServerId");
		put("shared_memory", 					"SharedMemory");
		put("shared_memory_base_name", 			"SharedMemoryBaseName");
		put("skip_external_locking", 			"SkipExternalLocking");
		put("slow_launch_time", 				"SlowLaunchTime");
		put("sort_buffer_size", 				"SortBufferSize");
		put("sql_auto_is_null", 				"SqlAutoIsNull");
		put("sql_big_selects", 					"SqlBigSelects");
		put("sql_buffer_result", 				"SqlBufferResult");
		put("sql_log_bin", 						"SqlLogBin");
		put("sql_log_off", 						"SqlLogOff");
		put("low_priority_updates", 			"LowPriorityUpdates");
		put("sql_quote_show_create", 			"SqlQuoteShowCreate");
		put("sql_safe_updates", 				"SqlSafeUpdates");
		put("sql_select_limit", 				"SqlSelectLimit");
		put("sql_warnings", 					"SqlWarnings");
		put("table_lock_wait_timeout", 			"TableLockWaitTimeout");
		// table_cache and table_open_cache both map to TableOpenCache.
		put("table_cache", 						"TableOpenCache");
		put("table_open_cache", 				"TableOpenCache");
		put("tmp_table_size", 					"TmpTableSize");
		put("version", 							"Version");
		put("version_compile_os", 				"VersionCompileOs");
		put("wait_timeout", 					"WaitTimeout");
		put("warning_count", 					"WarningCount");
		put("myisam_sort_buffer_size", 			"MyisamSortBufferSize");
		// sort_buffer_size was already put with the same value, so this put leaves the map as it
		// was.
		put("sort_buffer_size", 				"SortBufferSize");
		put("thread_cache_size", 				"ThreadCacheSize");
		put("open_files_limit", 				"OpenFilesLimit");
		put("net_buffer_length", 				"NetBufferLength");
		put("innodb_flush_log_at_trx_commit", 	"InnodbFlushLogAtTrxCommit");
		// key_cache_block_size was put earlier with KeyCacheBlockSize; this later put replaces
		// that value, so the map returns KeyCacheBlocksSize for this key.
		put("key_cache_block_size", 			"KeyCacheBlocksSize");
	}};
}
