-- Tables that the tollgate and asim detector types read.
CREATE TABLE IF NOT EXISTS tollgate (
    id INT AUTO_INCREMENT PRIMARY KEY,
    detector INT NOT NULL,
    start DATETIME NOT NULL,
    updated DATETIME,
    axes2 INT NOT NULL DEFAULT 0,
    axes3 INT NOT NULL DEFAULT 0,
    axes4 INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS asim (
    id INT AUTO_INCREMENT PRIMARY KEY,
    detector INT NOT NULL,
    start DATETIME NOT NULL,
    updated DATETIME,
    category_1_amount INT NOT NULL DEFAULT 0,
    category_2_amount INT NOT NULL DEFAULT 0,
    category_3_amount INT NOT NULL DEFAULT 0,
    category_4_amount INT NOT NULL DEFAULT 0,
    category_5_amount INT NOT NULL DEFAULT 0,
    category_6_amount INT NOT NULL DEFAULT 0
);
