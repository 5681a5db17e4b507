create table if not exists app_notifications (
	id int auto_increment primary key,
	n_title varchar(255),
	n_content text,
	n_sender_id int,
	n_sender_name varchar(64),
	n_login_name varchar(64),
	n_create_time bigint,
	n_finish_time bigint
);
create table if not exists app_notification_receivers (
	id int auto_increment primary key,
	n_notification_id int,
	n_receiver_id int,
	n_receiver_code varchar(64),
	n_receiver_name varchar(64),
	n_receiver_type int
);
create table if not exists app_notification_readers (
	notification_id int,
	reader_id int,
	reader_code varchar(64),
	reader_name varchar(64)
);
