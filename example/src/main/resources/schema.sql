create table users (id varchar(16) primary key, name varchar(64));
