insert into users (id, name) values ('1', 'Alice'), ('2', 'Bob'), ('3', 'Carol');
